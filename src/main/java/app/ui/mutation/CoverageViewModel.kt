package app.ui.mutation

import ge.devtool.app.model.ConnectedDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Project coverage: each unit's latest coverage merged into one card per screen, and runs with coverage. */
class CoverageViewModel(
    private val action: RunAction,
    private val device: ConnectedDevice?,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    val runFlow = MutableStateFlow<CoverageRun?>(null)
    val reportFlow = MutableStateFlow<CoverageReport?>(null)

    /** The units running with coverage now. */
    val runningFlow = MutableStateFlow<List<String>>(emptyList())
    private val jobs = mutableMapOf<String, Job>()
    private val reloading = Mutex()

    /** Opens the cards, reading the coverage afresh. */
    fun openCards() {
        runFlow.value = CoverageRun(null)
        reload()
    }

    fun selectScreen(key: String) {
        runFlow.value = CoverageRun(key)
    }

    fun close() {
        runFlow.value = null
    }

    fun reload() {
        // One at a time, so that the last to end has read the latest runs.
        scope.launch { reloading.withLock { reportFlow.value = buildReport() } }
    }

    /** Runs each of the units with coverage. */
    fun runUnits(ids: List<String>) {
        val device = device ?: return
        for (id in ids.filter { it !in runningFlow.value }) {
            runningFlow.update { it + id }
            jobs[id] = scope.launch {
                try {
                    action.recordCoverage(id, device)
                } finally {
                    runningFlow.update { it - id }
                    reload()
                }
            }
        }
    }

    fun stopUnits() {
        jobs.values.forEach { it.cancel() }
    }

    private suspend fun buildReport(): CoverageReport {
        val data = action.loadCoverage()
        val latest = action.flows().associateWith { action.latestCoverage(it) }
        val units = latest.filterValues { it == null }.keys.map { UnitEntry(it, action.flowTitle(it)) }
        val sections = latest.entries.flatMap { (flow, target) ->
            val title = action.flowTitle(flow)
            target?.let { CoverageSectionBuilder.build(it, data) }.orEmpty().map { title to it }
        }
        val groups = sections.groupBy { it.second.id.key }.entries.mapIndexed { order, (key, reached) ->
            val first = reached.first().second
            // An element reached by several units counts as covered as the best of them has it.
            val entries = reached.flatMap { it.second.entries }.groupBy { it.id }.values.map { same -> same.maxBy { it.outcome.ordinal } }
            val section = CoverageSection(first.id, entries, reached.any { it.second.isCounted }, first.baseline())
            CoverageGroup(key, key, order, section, reached.map { it.first })
        }
        return CoverageReport(units, groups, latest.count { it.value != null })
    }
}
