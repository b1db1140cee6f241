/*
 * Shows the coverage UI from the view model's run, report and running state, choosing between a
 * per-screen detail view and a summary list. Nothing is shown while no run exists.
 */
package app.ui.mutation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

@Composable
internal fun CoverageScreen(
    vm: CoverageViewModel,
    actions: RunAction,
    summary: String,
) {
    val run by vm.runFlow.collectAsState()
    val report by vm.reportFlow.collectAsState()
    val running by vm.runningFlow.collectAsState()
    // While runFlow holds null the composable returns without emitting any UI.
    val active = run ?: return
    val key = active.key
    val screens = report?.screens.orEmpty()
    // The detail view needs both a key to open at and at least one screen; otherwise the summary
    // list is shown.
    if (key != null && screens.isNotEmpty()) {
        // Only offered when a check action is available; a successful one reloads the report.
        val check: (suspend (CoverageAction) -> Result<Unit>)? =
            if (actions.coverageSource() == null) {
                null
            } else {
                { action -> actions.runCoverage(action).also { if (it.isSuccess) vm.reload() } }
            }
        // This overload takes the screen groups, not the view model, so it recurses into a
        // different function.
        CoverageScreen(
            groups = screens,
            initialKey = key,
            onClose = { vm.openCards() },
            onAction = check,
        )
        return
    }
    CoverageContent(
        title = summary,
        report = report,
        running = running,
        onScreenSelected = vm::selectScreen,
        onRun = { entries -> vm.runUnits(entries.map { it.id }) },
        onStop = vm::stopUnits,
        onClose = vm::close,
    )
}
