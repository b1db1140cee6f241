/*
 * Lists the sort modes with display labels; sort returns a new list ordered by the mode's
 * comparator chain, leaving the input unchanged.
 */
package app.ui.mutation

enum class SortOrder(val label: String) {
    LOWEST("Lowest coverage"),
    FLOW("Flow order"),
    NAME("Name");

    fun sort(list: List<CoverageGroup>): List<CoverageGroup> = when (this) {
        // Uncovered groups first, then by coverage count, then by flow order.
        LOWEST -> list.sortedWith(
            FlowTieBreakComparator(
                CoverageTieBreakComparator(CoveredFirstComparator().reversed())
            )
        )
        FLOW -> list.sortedWith(FlowOrderComparator())
        // Ignores case, so "beta" sorts before "Gamma".
        NAME -> list.sortedWith(NameComparator(String.CASE_INSENSITIVE_ORDER))
    }
}
