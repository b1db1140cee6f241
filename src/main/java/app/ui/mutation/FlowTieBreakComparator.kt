/*
 * Defers to the wrapped comparator and, only when it returns zero, breaks the tie by ascending
 * order value.
 */
package app.ui.mutation

class FlowTieBreakComparator(
    private val comparator: Comparator<CoverageGroup>,
) : Comparator<CoverageGroup> {
    override fun compare(
        o1: CoverageGroup,
        o2: CoverageGroup,
    ): Int {
        val primary = comparator.compare(o1, o2)
        if (primary != 0) return primary
        return compareValuesBy(o1, o2) { it.order }
    }
}
