/*
 * Defers to the wrapped comparator and, on a tie, orders by ascending coverage count, with a null
 * count sorting last.
 */
package app.ui.mutation

class CoverageTieBreakComparator(
    private val comparator: Comparator<CoverageGroup>,
) : Comparator<CoverageGroup> {
    override fun compare(
        o1: CoverageGroup,
        o2: CoverageGroup,
    ): Int {
        val primary = comparator.compare(o1, o2)
        if (primary != 0) return primary
        return compareValuesBy(o1, o2) { it.coverage.count ?: Int.MAX_VALUE }
    }
}
