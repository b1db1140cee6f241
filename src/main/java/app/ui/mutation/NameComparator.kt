/*
 * Compares groups by name alone, using the string ordering passed in, such as a case-insensitive
 * one.
 */
package app.ui.mutation

class NameComparator(
    private val comparator: Comparator<String>,
) : Comparator<CoverageGroup> {
    override fun compare(
        o1: CoverageGroup,
        o2: CoverageGroup,
    ): Int {
        return comparator.compare(o1.name, o2.name)
    }
}
