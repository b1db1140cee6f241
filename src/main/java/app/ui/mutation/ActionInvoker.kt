/*
 * Binds a fixed report and target to a suspending action, so callers pass only the event.
 */
package app.ui.mutation

internal class ActionInvoker(
    private val action: suspend (MutationReport, CheckTarget, CheckEvent) -> Result<Unit>,
    private val report: MutationReport,
    private val target: CheckTarget
) {
    suspend fun runSuspend(event: CheckEvent): Result<Unit> =
        action(report, target, event)
}
