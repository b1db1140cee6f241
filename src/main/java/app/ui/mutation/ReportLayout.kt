package app.ui.mutation

/**
 * Describes how a report screen looks for a given report: the title string, whether to
 * show the Breaks/Coverage tabs, which tab to open on, whether to offer "Apply fix", and
 * which coverage filter kinds apply.
 */
data class ReportLayout(
    val title: String,
    val viewTabs: Boolean,
    val startOnCoverage: Boolean,
    val applyFix: Boolean,
    val coverageKinds: List<CoverageFilter>,
) {
    companion object {
        fun forReport(
            report: MutationReport,
            allowFix: Boolean,
        ): ReportLayout {
            // Coverage reports hide tabs, open on coverage and never offer Apply fix, whatever
            // allowFix is.
            return ReportLayout(
                title =
                    buildString {
                        // For a report named "Login" this gives "Coverage · Login" or "Report ·
                        // Login".
                        append(if (report.isCoverage) "Coverage" else "Report")
                        append(" · ")
                        append(report.name)
                    },
                viewTabs = !report.isCoverage,
                startOnCoverage = report.isCoverage,
                applyFix = allowFix && !report.isCoverage,
                coverageKinds = if (report.isCoverage) CoverageFilter.report() else CoverageFilter.coverage(),
            )
        }
    }
}
