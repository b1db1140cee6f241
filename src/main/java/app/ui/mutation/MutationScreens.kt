/*
 * Shows the mutation-testing screens from the flows that a RunAction exposes, with up to five
 * panels that each appear only when their flow holds a value: settings, the active run, history, a
 * selected run and the scenario report. Callbacks are wrapped in remember, keyed on the action and
 * sometimes on the item shown, so the panels get the same lambdas across recompositions. The
 * report block keeps two pieces of local state, the chosen platform index and a reload count that
 * a successful coverage action bumps. Platform tab labels come from collectLabels.
 */
package app.ui.mutation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.ui.chrome.uiId
import java.io.File

@Composable
fun MutationReportScreen(
    action: RunAction,
    devices: List<ConnectedDevice>,
    device: ConnectedDevice?,
    lastRunMs: (String) -> Long
) {
    // Every flow is collected on each composition, so a new value in any of them recomposes this
    // screen and may show or hide its panel.
    val settingsState = action.settings().collectAsState()
    val reportState = action.report().collectAsState()
    val readyState = action.ready().collectAsState()
    val historyState = action.history().collectAsState()
    val selectedState = action.selectedRun().collectAsState()
    val currentState = action.currentRun().collectAsState()

    val settings = settingsState.value
    if (settings != null) {
        // Keyed on settings too, so the lambda never starts a run with settings older than the
        // ones shown.
        val startRun = remember(action, settings) {
            { plan: PlannedRun, request: LaunchRequest ->
                action.startRun(settings, plan, request)
            }
        }
        val stop = remember(action) { action::cancel }
        // The result of lastRunMs for the current flow id is passed to MutationPanel as its limit.
        val limit = lastRunMs(settings.flowId())
        MutationPanel(settings, devices, device, limit, startRun, stop)
    }

    val report = reportState.value
    // The run panel needs both a report and the ready flag, so a report that arrives before ready
    // shows nothing.
    if (report != null && readyState.value) {
        val onHide = remember(action) { action::hideRun }
        val onStop = remember(action) { action::stop }
        val onClose = remember(action) { action::closeRun }
        // Keyed on report as well, because the lambda captures its flowId and name.
        val onHistory = remember(action, report) { { action.openHistory(report.flowId, report.name, HistoryKind.Runs) } }
        val onReport = remember(action, report) { { action.openReport(report) } }
        RunPanel(report, onHide, onStop, onClose, onHistory, onReport)
    }

    val history = historyState.value
    if (history != null) {
        val onItem = remember(action) { { item: HistoryKind -> action.selectKind(item) } }
        val onCheck = remember(action) { { entry: HistoryEntry -> action.openCheck(entry) } }
        val onClear = remember(action) { action::clearHistory }
        val onRun = remember(action) { { run: RunRecord -> action.openRunCoverage(run) } }
        val onHide = remember(action) { action::hideHistory }
        HistoryPanel(history, onItem, onCheck, onHide, onRun, onClear)
    }

    val selected = selectedState.value
    if (selected != null) {
        val onOpen = remember(action) { action::openSelected }
        val onReport = remember(action, selected) { { action.openReport(selected) } }
        // The stop slot does nothing and there is no history action for a selected run.
        RunPanel(selected, onOpen, {}, onOpen, null, onReport)
    }

    val current = currentState.value
    if (current != null) {
        val runs = current.platforms()
        // Keyed on current.id, so a different scenario starts again on the first platform tab,
        // while the same id keeps the user's choice.
        val selectedIndex = remember(current.id) { mutableIntStateOf(0) }
        val scenario = if (runs.size > 1) {
            // coerceIn keeps an index left over from a longer platform list in range. For example,
            // index 2 with two platforms becomes 1.
            current.forPlatform(runs[selectedIndex.intValue.coerceIn(runs.indices)])
        } else {
            current
        }
        // Bumped after each successful coverage run so the coverage gets loaded again.
        val reloadState = remember { mutableIntStateOf(0) }
        // Starts with empty coverage and reloads whenever the scenario id or the reload count
        // changes. Until the load returns, the panel shows the empty data.
        val coverage = produceState(CoverageData.empty(), scenario.id, reloadState.intValue) {
            value = action.loadCoverage()
        }.value
        // The file comes from the scenario on screen, so it follows the platform tab.
        val file: File = action.reportFile(scenario.id)
        val onClose = remember(action) { action::closeReport }

        val coverageSource = action.coverageSource()
        // With no coverage source, null is passed to the panel instead of a callback.
        val onCoverage: (suspend (CoverageAction) -> Result<Unit>)? = if (coverageSource != null) {
            // Keyed on action only. The lambda still sees the live count because reloadState is
            // itself remembered and read when the lambda is called.
            remember<suspend (CoverageAction) -> Result<Unit>>(action) {
                { coverageAction: CoverageAction ->
                    val result = action.runCoverage(coverageAction)
                    if (result.isSuccess) {
                        reloadState.intValue++
                    }
                    result
                }
            }
        } else {
            null
        }

        // Same pattern as the coverage callback: applyFix is null whenever canApplyFix returns
        // false.
        val applyFix = if (action.canApplyFix()) remember(action) { action::applyFix } else null
        // With one platform or none, scenario is current itself and no selector is passed.
        val platformSelector: (@Composable () -> Unit)? = if (runs.size > 1) {
            @Composable { PlatformSelector(runs, selectedIndex) }
        } else {
            null
        }
        MutationReportPanel(scenario, file, onClose, coverage, onCoverage, applyFix, platformSelector)
    }
}

@Composable
private fun PlatformSelector(list: List<ScenarioTag>, state: MutableIntState) {
    val labels = collectLabels(list)
    // Writes into the same remembered state that the report block reads, so picking a tab
    // recomposes the report with that platform.
    val onSelect = remember(state) { { i: Int -> state.intValue = i } }
    segmentedTabs(labels, state.intValue, onSelect, Modifier.uiId("mutation.report.platform"))
}

private fun collectLabels(list: List<ScenarioTag>): List<String> {
    val labels = list.map { it.name }
    // Bare labels are used only when all are distinct. Otherwise every tab shows its joined label
    // parts, so two tabs do not look the same.
    if (labels.distinct().size == labels.size) {
        return labels
    }
    // For example, two tabs both named A, with tags x, y and x, z, become "x, y" and "x, z".
    return list.map { it.tags.joinToString(", ") }
}
