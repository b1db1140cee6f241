/*
 * Builds display text from a CheckSummary: checked-of-total counts with the reached count, plus a
 * percent label.
 */
package app.ui.mutation

internal object ProgressTextFormatter {
    fun checkedSummary(summary: CheckSummary): String =
        "${summary.checked} of ${summary.total} checked · ${summary.reached} reached"

    fun formatPercent(summary: CheckSummary?): String {
        // A null summary yields a dash instead of a percent.
        val percent = summary?.percent ?: return "—"
        return "$percent%"
    }

    fun progressSummary(summary: CheckSummary): String =
        "${summary.checked} of ${summary.total} · ${summary.reached} reached"
}
