/*
 * Puts covered groups before uncovered ones, since false sorts before true.
 */
package app.ui.mutation

class CoveredFirstComparator : Comparator<CoverageGroup> {
    override fun compare(
        o1: CoverageGroup,
        o2: CoverageGroup,
    ): Int {
        return compareValuesBy(o1, o2) { !it.isCovered }
    }
}
