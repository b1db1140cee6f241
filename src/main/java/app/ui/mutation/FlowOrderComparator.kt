/*
 * Orders groups by ascending order value; equal values compare as zero.
 */
package app.ui.mutation

class FlowOrderComparator : Comparator<CoverageGroup> {
    override fun compare(
        o1: CoverageGroup,
        o2: CoverageGroup,
    ): Int {
        return compareValuesBy(o1, o2) { it.order }
    }
}
