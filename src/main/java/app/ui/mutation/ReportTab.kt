package app.ui.mutation

/**
 * The two views over a check: which outcomes to include, and the message to show when those
 * sections end up empty.
 */
internal enum class ReportTab(
    val label: String,
    val kinds: List<CoverageFilter>,
    val message: String,
) {
    /**
     * Its message is shown when the built sections are empty.
     */
    BREAKS(
        label = "Breaks",
        kinds = CoverageFilter.breaks(),
        message = "No screen to show: the check has no breaks or unchecked texts on a captured screen.",
    ),
    COVERAGE(
        label = "Coverage",
        kinds = CoverageFilter.coverage(),
        message = "No screen to show: no step acted on a captured screen.",
    );

    /**
     * BREAKS builds from the target alone and ignores data; only COVERAGE reads it.
     */
    fun buildSections(
        target: CheckTarget,
        data: CoverageData,
    ): List<CoverageSection> = when (this) {
        BREAKS -> BreaksSectionBuilder.build(target)
        COVERAGE -> CoverageSectionBuilder.build(target, data)
    }
}
