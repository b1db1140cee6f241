package app.ui.mutation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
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
    function: (String) -> Long
) {
    val settingsState = action.settings().collectAsState()
    val reportState = action.report().collectAsState()
    val readyState = action.ready().collectAsState()
    val historyState = action.history().collectAsState()
    val selectedState = action.selectedRun().collectAsState()
    val currentState = action.currentRun().collectAsState()

    val settings = getReportState(settingsState)
    if (settings != null) {
        // Keyed on settings so the callback never starts a run with stale settings.
        val startRun = remember(action, settings) {
            { plan: PlannedRun, request: LaunchRequest ->
                dispatchReportAction(action, settings, plan, request)
            }
        }
        val stop = remember(action) { action::cancel }
        val limit = function(settings.flowId())
        MutationPanel(settings, devices, device, limit, startRun, stop)
    }

    val report = getRunState(reportState)
    if (report != null && isReady(readyState)) {
        val onPause = remember(action) { action::pause }
        val onStop = remember(action) { action::stop }
        val onQuit = remember(action) { action::quit }
        // Keyed on report so the history opened matches the report now shown.
        val onDismiss = remember(action, report) { { dispatchRunEvent(action, report) } }
        val onSelect = remember(action, report) { { onRunSelected(action, report) } }
        RunPanel(report, onPause, onStop, onQuit, onDismiss, onSelect)
    }

    val history = getDetailState(historyState)
    if (history != null) {
        val onItem = remember(action) { { item: HistoryKind -> action.selectKind(item) } }
        val onFilter = remember(action) { { entry: HistoryEntry -> action.applyFilter(entry) } }
        val onClear = remember(action) { action::clearHistory }
        val onRun = remember(action) { { run: RunRecord -> action.openRunCoverage(run) } }
        val onHide = remember(action) { action::hideHistory }
        HistoryPanel(history, onItem, onFilter, onHide, onRun, onClear)
    }

    val selected = getSelectedRun(selectedState)
    if (selected != null) {
        val onOpen = remember(action) { action::openSelected }
        val onNoop = remember { ::noOp }
        val onOpenAgain = remember(action) { action::openSelected }
        val onDismissSelected = remember(action, selected) { { onRunDismissed(action, selected) } }
        // The stop slot does nothing and there is no dismiss action for a selected run.
        RunPanel(selected, onOpen, onNoop, onOpenAgain, null, onDismissSelected)
    }

    val current = getCurrentRun(currentState)
    if (current != null) {
        val runs = current.platforms()
        val label = current.id()
        // Keyed on the report id, so opening a different report resets the platform tab to the
        // first one, while recompositions of the same report keep the choice.
        val selectedIndex = remember(label) { mutableIntStateOf(0) }
        val scenario = if (runs.size > 1) {
            // The stored index can outlive a shorter platform list for the same id. Coercing keeps
            // it in range, e.g. index 2 with two platforms reads platform 1.
            current.forPlatform(runs[getIndex(selectedIndex).coerceIn(runs.indices)])
        } else {
            current
        }
        // Bumped after each successful coverage run so the coverage gets loaded again.
        val retryState = remember { mutableIntStateOf(0) }
        val retries = getRetryCount(retryState)
        // Starts with empty coverage and reloads whenever the scenario id or the retry count
        // changes. Until the load returns, the panel shows the empty data.
        val producedState = produceState(CoverageData.empty(), scenario.id(), retries) {
            value = action.loadCoverage()
        }
        val coverage = getProducedValue(producedState)
        val file: File = action.reportFile(scenario.id())
        val onClose = remember(action) { action::closeReport }

        val coverageSource = action.coverageSource()
        val onCoverage: (suspend (CoverageAction) -> Result<Unit>)? = if (coverageSource != null) {
            // Keyed on action only. The lambda still sees the live count because retryState is
            // itself remembered and read when the lambda is called.
            remember<suspend (CoverageAction) -> Result<Unit>>(action) {
                { coverageAction: CoverageAction ->
                    val result = action.runCoverage(coverageAction)
                    // Only a successful run bumps the count, so a failed run leaves the loaded
                    // coverage as it is.
                    if (result.isSuccess) {
                        setRetryCount(retryState, getRetryCount(retryState) + 1)
                    }
                    result
                }
            }
        } else {
            null
        }

        val applyFix = if (action.canApplyFix()) remember(action) { action::applyFix } else null
        // With one platform there is no selector and the report is shown as is.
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
    val index = getIndex(state)
    val onSelect = remember(state) { { i: Int -> updateIndex(state, i) } }
    segmentedTabs(labels, index, onSelect, uiId(Modifier, "mutation.report.platform"))
}

private fun collectLabels(list: List<ScenarioTag>): List<String> {
    val labels = list.map { it?.name ?: "?" }
    // Bare labels are used only when all are distinct. Otherwise every tab shows its joined label
    // parts, so two tabs do not look the same. A null tag shows "?".
    if (labels.distinct().size == labels.size) {
        return labels
    }
    return list.map { it?.tags?.joinToString(", ") ?: "?" }
}

private fun getIndex(state: MutableIntState): Int = state.intValue

private fun setIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun getRetryCount(state: MutableIntState): Int = state.intValue

private fun setRetryCount(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun updateIndex(state: MutableIntState, i: Int) {
    setIndex(state, i)
}

private fun getProducedValue(state: State<CoverageData>): CoverageData = state.value

private fun getReportState(state: State<MutationSettings?>): MutationSettings? = state.value

private fun getRunState(state: State<MutationReport?>): MutationReport? = state.value

private fun isReady(state: State<Boolean>): Boolean = state.value

private fun getDetailState(state: State<MutationHistory?>): MutationHistory? = state.value

private fun getSelectedRun(state: State<MutationReport?>): MutationReport? = state.value

private fun getCurrentRun(state: State<MutationReport?>): MutationReport? = state.value

private fun dispatchReportAction(
    action: RunAction,
    settings: MutationSettings,
    plan: PlannedRun,
    request: LaunchRequest
) {
    action.startRun(settings, plan, request)
}

private fun dispatchRunEvent(action: RunAction, report: MutationReport) {
    action.openHistory(report.flowName(), report.runName(), HistoryKind.Runs)
}

private fun onRunSelected(action: RunAction, report: MutationReport) {
    action.selectRun(report)
}

private fun onRunDismissed(action: RunAction, report: MutationReport) {
    action.selectRun(report)
}

private fun noOp() {
}
