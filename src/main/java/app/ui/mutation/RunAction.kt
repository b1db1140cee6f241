/*
 * Holds the state of the mutation screens as state flows, exposed read-only to the UI, and runs
 * the checks behind them. startRun closes the form, publishes a report with one target per planned
 * device and launches check on the scope. check runs a baseline on each device, derives mutants
 * from the screens it captured, runs each mutant and updates the report target by target, then
 * appends the run records and a history entry to the shared store and writes history.json. Store
 * changes happen under this object's lock, and writeStore refreshes the history panel when one is
 * shown. clearHistory acts on the flow last passed to openHistory.
 */
package app.ui.mutation

import app.ui.mutation.MutationReport.MutationStatus
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.device.DeviceBridge
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs mutation checks and coverage runs of the workspace's flows on the bridge's devices, and keeps
 * their history, the ignore list and the report screenshots in the workspace.
 */
class RunAction(
    private val workspace: File,
    private val bridge: DeviceBridge,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /** The stored runs and checks; units with coverage and a check end on several threads at once, so they change and read it under this object's lock. */
    private class Store(val runs: MutableList<RunRecord> = mutableListOf(), val checks: MutableList<HistoryEntry> = mutableListOf())

    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * Holds history.json, the coverage runs' screenshots under runs/ and the checks' screenshots
     * under reports/.
     */
    private val dataDir = File(workspace, ".devtool")
    private val historyFile = File(dataDir, "history.json")
    private val ignoreFile = File(workspace, "mutation-ignore.json")
    /**
     * Read once at construction; only openHistory reads the file again.
     */
    private var store = readStore()
    /**
     * Set by openHistory and read by writeStore and clearHistory to know which flow the history
     * panel shows.
     */
    private var historyFlow: String? = null
    /**
     * Written by stop() from the UI and read by check on the scope's threads between mutants.
     */
    @Volatile private var stopRequested = false

    /**
     * A non-null settings shows the form; report with ready shows the run panel; history, selected
     * and current drive the history panel, a picked run and the report window.
     */
    private val settings = MutableStateFlow<MutationSettings?>(null)
    private val report = MutableStateFlow<MutationReport?>(null)
    private val ready = MutableStateFlow(false)
    private val history = MutableStateFlow<MutationHistory?>(null)
    private val selected = MutableStateFlow<MutationReport?>(null)
    private val current = MutableStateFlow<MutationReport?>(null)

    /** Every stored run, oldest first. */
    val records = MutableStateFlow(store.runs.toList())

    fun settings(): StateFlow<MutationSettings?> = settings
    fun report(): StateFlow<MutationReport?> = report
    fun ready(): StateFlow<Boolean> = ready
    fun history(): StateFlow<MutationHistory?> = history
    fun selectedRun(): StateFlow<MutationReport?> = selected
    fun currentRun(): StateFlow<MutationReport?> = current

    /**
     * A workspace that can't be listed gives an empty list.
     */
    fun flows(): List<String> = workspace.list { _, name -> name.endsWith(".flow") }.orEmpty().sorted()

    /** The flow's first comment line, else its file name. */
    fun flowTitle(flowId: String): String = File(workspace, flowId).readLines().firstOrNull { it.startsWith("#") }
        ?.removePrefix("#")?.trim() ?: flowId.removeSuffix(".flow")

    /** A flow line that is a step: neither blank nor a comment. */
    private fun isStep(line: String) = line.isNotBlank() && !line.trim().startsWith("#")

    /**
     * Index i of this list is step i + 1, which is why check reads steps[it - 1] for a one-based
     * failed step.
     */
    private fun steps(flowId: String) = File(workspace, flowId).readLines().filter(::isStep).map { it.trim() }

    /**
     * The list is oldest first, so this is the latest run of the flow; 0 when it has none.
     */
    @Synchronized
    fun lastRunMs(flowId: String): Long = store.runs.lastOrNull { it.flowId == flowId }?.durationMs ?: 0

    // ── The form and the run ──

    fun openRun(flowId: String) {
        settings.value = MutationSettings(flowId, flowTitle(flowId), CaptureSettings(360, 640, isFirstFlag = true, isSecondFlag = false))
    }

    fun cancel() {
        settings.value = null
    }

    fun startRun(settings: MutationSettings, plan: PlannedRun, request: LaunchRequest) {
        // Clears the form first, and resets the stop flag so a stop from an earlier run does not
        // cut this one short.
        this.settings.value = null
        stopRequested = false
        val flowId = settings.flowId()
        val steps = steps(flowId)
        val started = System.currentTimeMillis()
        val targets = plan.devices.map { targetOn(it, flowId, steps.size) }
        // The id also names this check's screenshot folder through reportFile.
        report.value = MutationReport("check-$started", flowId, settings.name, MutationStatus.PREPARING, started, targets)
        ready.value = true
        scope.launch { check(plan, request, steps) }
    }

    /**
     * Does nothing while no report is published.
     */
    private fun update(change: MutationReport.() -> MutationReport) = report.update { it?.change() }

    /**
     * Targets are built from plan.devices in order, so index i here is the i-th opened device in
     * check.
     */
    private fun updateTarget(index: Int, change: CheckTarget.() -> CheckTarget) =
        update { copy(targets = targets.mapIndexed { i, t -> if (i == index) t.change() else t }) }

    private suspend fun check(plan: PlannedRun, request: LaunchRequest, steps: List<String>) {
        // Snapshot of the report as published by startRun; its id and flowId are used for the
        // whole run.
        val start = report.value ?: return
        val ignored = loadCoverage().ignored
        val devices = plan.devices.map { bridge.open(it, plan.options[it.platform] ?: LaunchOptions.DEFAULT) }
        // Screenshots are kept only with the FIRST flag, in a subfolder per device serial.
        val shots = reportFile(start.id).takeIf { LaunchFlags.LaunchFlag.FIRST in request.flags }
        // With the SECOND flag each run record also keeps its target as coverage.
        val record = LaunchFlags.LaunchFlag.SECOND in request.flags
        update { copy(status = if (stopRequested) MutationStatus.STOPPING else MutationStatus.BASELINE) }
        val runs = mutableListOf<RunRecord>()
        // Baselines run one device after another. Each non-ignored element of each screen gets one
        // mutant per requested kind, but DROP_TAP only where the element opens something; e.g. six
        // elements, one of them opening, with kinds DROP_TAP and another give 6 + 1 = 7 mutants.
        val plans = devices.mapIndexed { i, device ->
            val began = System.currentTimeMillis()
            val run = device.run(steps, null, shots?.let { File(it, device.device.serial) }, request.capture.width, request.capture.height) {
                updateTarget(i) { copy(stepsDone = it) }
            }
            updateTarget(i) { copy(stepsDone = steps.size, screens = run.screens, failure = run.failure) }
            // Read after the update so the record keeps the target with its screens and failure.
            val target = report.value!!.targets[i]
            runs += recordOf(start.flowId, began, run.failure, target.takeIf { record })
            if (run.failure != null) emptyList() else run.screens.flatMap { screen ->
                screen.elements.filter { it.key !in ignored }.flatMap { e ->
                    request.kinds.filter { it != BreakKind.DROP_TAP || e.opens != null }.map { Mutant(it, Site(screen.name, e.id, e.text)) }
                }
            }
        }
        plans.forEachIndexed { i, planned -> updateTarget(i) { copy(planned = planned.size) } }
        // True only when there are targets and every baseline failed; then the status stays
        // BASELINE until the end.
        val failed = report.value!!.targets.let { t -> t.isNotEmpty() && t.all { it.failure != null } }
        if (!failed) update { copy(status = if (stopRequested) MutationStatus.STOPPING else MutationStatus.RUNNING) }
        val breaksStarted = System.currentTimeMillis()
        var done = 0
        // Count over all devices, used only for the ETA.
        val total = plans.sumOf { it.size }
        devices.forEachIndexed { i, device ->
            for (mutant in plans[i]) {
                // Leaves this device's loop only; each later device also stops at once and is
                // still marked done.
                if (stopRequested) break
                update { copy(target = MutationTarget(mutant.operator.label, "${mutant.site.label} · ${device.device.name}", device.device.serial)) }
                val run = device.run(steps, mutant, null, request.capture.width, request.capture.height)
                val failedStep = run.failedStep
                // A mutant that could not be applied is inconclusive; otherwise a failed step
                // means the flow caught it.
                val outcome = when {
                    !run.applied -> BreakOutcome.Inconclusive
                    failedStep != null -> BreakOutcome.Caught
                    else -> BreakOutcome.Survived
                }
                val caughtBy = failedStep?.let { "step $it: ${steps[it - 1]}" }
                // A match always exists, since the mutant was built from this same target's
                // screens.
                val screen = report.value!!.targets[i].screens.first { it.name == mutant.site.screen }
                // A firstStep of 0 reads index -1, so the step text falls back to "launch".
                val event = StepEvent(screen.firstStep, steps.getOrElse(screen.firstStep - 1) { "launch" }, mutant.site.text)
                val result = BreakResult(BreakCheck(outcome, Execution(run.applied, failedStep, caughtBy), mutant), event)
                done++
                val eta = (System.currentTimeMillis() - breaksStarted) / done * (total - done)
                updateTarget(i) { copy(breaks = breaks + result) }
                update { copy(eta = eta) }
            }
            updateTarget(i) { copy(done = true) }
        }
        // A check where every baseline failed reads FAILED even if stopped.
        val status = when {
            failed -> MutationStatus.FAILED
            stopRequested -> MutationStatus.STOPPED
            else -> MutationStatus.FINISHED
        }
        update {
            copy(status = status, target = null, eta = null, endedAt = System.currentTimeMillis(),
                errorMessage = if (failed) targets.first().failure else errorMessage)
        }
        val final = report.value!!
        // Saved once the loop ends, so stopped and failed checks are kept in history too.
        withContext(Dispatchers.IO) {
            synchronized(this@RunAction) {
                store.runs += runs
                store.checks += HistoryEntry(final)
                writeStore()
            }
        }
    }

    private fun targetOn(device: ConnectedDevice, flowId: String, steps: Int) =
        CheckTarget(device.name, device.serial, device.platform, listOf(device.osVersion, device.serial), File(workspace, flowId).path, steps)

    /** A run by hand, begun at [began] and ending now, with the workspace's branch and commit. */
    private fun recordOf(flowId: String, began: Long, failure: String?, coverage: CheckTarget?) = RunRecord(
        flowId, began, failure == null, System.currentTimeMillis() - began, failure,
        git("rev-parse", "--abbrev-ref", "HEAD"), git("rev-parse", "--short", "HEAD"), false, coverage,
    )

    /**
     * Gives the trimmed output, with errors merged in, only when git exits with 0; any exception
     * gives null.
     */
    private fun git(vararg args: String): String? = runCatching {
        val process = ProcessBuilder(listOf("git", "-C", workspace.path) + args).redirectErrorStream(true).start()
        // The output is read before waitFor so the process cannot block on a full pipe.
        process.inputStream.bufferedReader().readText().trim().takeIf { process.waitFor() == 0 }
    }.getOrNull()

    /** Hides the run panel; the run goes on. */
    fun hideRun() {
        ready.value = false
    }

    /** Shows the run panel again. */
    fun showRun() {
        ready.value = true
    }

    fun stop() {
        // Takes effect before the next mutant; the mutant under way runs to its end.
        stopRequested = true
        update { if (isRunning) copy(status = MutationStatus.STOPPING) else this }
    }

    /** Closes the finished run panel. */
    fun closeRun() {
        ready.value = false
    }

    // ── History ──

    private fun readStore(): Store =
        if (historyFile.isFile) gson.fromJson(historyFile.readText(), Store::class.java) else Store()

    /**
     * Callers hold this object's lock.
     */
    private fun writeStore() {
        dataDir.mkdirs()
        historyFile.writeText(gson.toJson(store))
        records.value = store.runs.toList()
        // Skipped while the history is loading, as openHistory will publish it. historyFlow is set
        // whenever a history is shown, since openHistory sets it first.
        history.value?.takeIf { !it.loading }?.let { shown -> history.value = historyOf(historyFlow!!, shown.kind) }
    }

    @Synchronized
    private fun historyOf(flowId: String, kind: HistoryKind, warning: String? = null) = MutationHistory(
        flowTitle(flowId), false, kind, store.runs.filter { it.flowId == flowId },
        store.checks.filter { it.report.flowId == flowId }, warning,
    )

    fun openHistory(flowId: String, title: String, kind: HistoryKind) {
        historyFlow = flowId
        // Shows a loading placeholder at once, then fills it from the file.
        history.value = MutationHistory(title, true, kind, emptyList(), emptyList())
        scope.launch(Dispatchers.IO) {
            // On a read error the store in memory is kept and the panel shows the warning.
            val warning = runCatching { synchronized(this@RunAction) { store = readStore() } }.exceptionOrNull()?.let { "The history file couldn't be read: ${it.message}" }
            history.value = historyOf(flowId, kind, warning)
        }
    }

    fun selectKind(kind: HistoryKind) {
        history.update { it?.copy(kind = kind) }
    }

    /** Opens a check picked in history: its finished run panel, from which its report opens. */
    fun openCheck(entry: HistoryEntry) {
        selected.value = entry.report
    }

    /** Removes the shown kind's entries of the shown flow. */
    @Synchronized
    fun clearHistory() {
        val shown = history.value ?: return
        val flowId = historyFlow ?: return
        // The Runs kind clears runs; every other kind clears checks.
        if (shown.kind == HistoryKind.Runs) store.runs.removeAll { it.flowId == flowId } else store.checks.removeAll { it.report.flowId == flowId }
        writeStore()
    }

    /** Opens a run's recorded coverage in the report window. */
    fun openRunCoverage(run: RunRecord) {
        // A run without coverage opens with no targets.
        current.value = MutationReport("run-${run.startedAt}", run.flowId, flowTitle(run.flowId), MutationStatus.FINISHED,
            run.startedAt, listOfNotNull(run.coverage), run.startedAt + run.durationMs, isCoverage = true)
    }

    fun hideHistory() {
        history.value = null
    }

    /** The latest coverage of a flow: from its last run with coverage or its last check with a baseline. */
    @Synchronized
    fun latestCoverage(flowId: String): CheckTarget? {
        val run = store.runs.lastOrNull { it.flowId == flowId && it.coverage != null }
        val check = store.checks.lastOrNull { it.report.flowId == flowId && it.report.targets.any { t -> t.failure == null } }
        // The check wins only when it is strictly newer than the run's start; with equal times the
        // run's coverage is used.
        return if (check != null && (run == null || check.timestamp > run.startedAt)) {
            check.report.targets.first { it.failure == null }
        } else {
            run?.coverage
        }
    }

    /** Runs the flow once with coverage on [device] and keeps the run. */
    suspend fun recordCoverage(flowId: String, device: ConnectedDevice): RunRecord {
        val steps = steps(flowId)
        val began = System.currentTimeMillis()
        // Always captures at 360 by 640 with default launch options, with screenshots under runs/
        // by start time.
        val run = bridge.open(device, LaunchOptions.DEFAULT).run(steps, null, File(dataDir, "runs/$began"), 360, 640)
        val target = targetOn(device, flowId, steps.size).copy(stepsDone = steps.size, screens = run.screens, failure = run.failure, done = true)
        val record = recordOf(flowId, began, run.failure, target)
        withContext(Dispatchers.IO) {
            synchronized(this@RunAction) {
                store.runs += record
                writeStore()
            }
        }
        return record
    }

    // ── The report window ──

    fun openReport(report: MutationReport) {
        current.value = report
        // Clears the picked run so its panel closes when the report opens.
        selected.value = null
    }

    fun openSelected() {
        current.value = selected.value
        selected.value = null
    }

    fun closeReport() {
        current.value = null
    }

    /** The folder a check's screenshots are kept in. */
    fun reportFile(id: String): File = File(dataDir, "reports/$id")

    /**
     * Only the ignore list is read; other coverage data keeps its defaults.
     */
    suspend fun loadCoverage(): CoverageData = withContext(Dispatchers.IO) { CoverageData(readIgnored()) }

    private fun readIgnored(): List<String> =
        if (ignoreFile.isFile) gson.fromJson(ignoreFile.readText(), Array<String>::class.java).toList() else emptyList()

    /** Where "Ignore in checks" writes, or null when the workspace can't be written. */
    fun coverageSource(): File? = ignoreFile.takeIf { workspace.canWrite() }

    /** Adds the element's id, or its text when it has none, to mutation-ignore.json. */
    suspend fun runCoverage(action: CoverageAction): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val ignored = readIgnored()
            // The key is written only once; an element already ignored leaves the file untouched.
            val key = action.elementId ?: action.text
            if (key !in ignored) ignoreFile.writeText(gson.toJson(ignored + key))
        }
    }

    /**
     * False while no report is open.
     */
    fun canApplyFix(): Boolean = current.value?.let { File(workspace, it.flowId).canWrite() } == true

    /** Inserts the suggested step into the flow file after step [CheckEvent.afterStep]. */
    suspend fun applyFix(report: MutationReport, target: CheckTarget, event: CheckEvent): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val file = File(target.path)
            val lines = file.readLines().toMutableList()
            // Indices of the step lines; e.g. lines "# t", "a", "", "b" give [1, 3].
            val stepLines = lines.indices.filter { isStep(lines[it]) }
            // A step past the end fails the result with this message instead of throwing.
            require(event.afterStep <= stepLines.size) { "the flow has only ${stepLines.size} steps" }
            // Step 0 inserts before the first step, or at the end of a flow with no steps;
            // otherwise after the given step line, e.g. step 1 above gives index 2, right after
            // "a".
            val at = if (event.afterStep == 0) stepLines.firstOrNull() ?: lines.size else stepLines[event.afterStep - 1] + 1
            lines.add(at, event.text)
            // The whole file is rewritten, with "\n" line ends and a final newline.
            file.writeText(lines.joinToString("\n", postfix = "\n"))
        }
    }
}
