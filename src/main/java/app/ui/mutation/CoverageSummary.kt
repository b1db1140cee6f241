/*
 * Builds the summary strings for coverage reports and unit lists; counts choose singular or plural
 * through pluralize.
 */
package app.ui.mutation

internal object CoverageSummary {
    fun describeReport(report: CoverageReport?): String {
        // A null report and one with zero units share the same generic text.
        if (report == null || report.unitCount == 0) return "Each unit's latest run with coverage or strength check"
        val screens = report.screens.size
        val units = report.unitCount
        return "$screens ${screens.pluralize("screen")} across " +
            "$units ${units.pluralize("unit")} · each unit's latest run with coverage or strength check"
    }

    fun describeUnits(ungrouped: List<UnitEntry>, ambiguousCount: Int): String {
        // A positive ambiguous count takes precedence over the ungrouped list, for example 3 gives
        // "Running with coverage · 3 left".
        if (ambiguousCount > 0) return "Running with coverage · $ambiguousCount left"
        if (ungrouped.isEmpty()) return "Every unit has coverage."
        val count = ungrouped.size
        // Two units labelled a and b give "2 units have no coverage yet: a, b".
        return "$count ${count.pluralize("unit")} ${if (count == 1) "has" else "have"} no coverage yet: " +
            ungrouped.joinToString(", ") { it.label }
    }

    /**
     * Only exactly 1 stays singular, so 0 yields "0 screens".
     */
    private fun Int.pluralize(word: String): String = if (this == 1) word else "${word}s"
}
