package app.ui.mutation

import app.ui.mutation.MutationReport.MutationStatus
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import java.io.File

enum class BreakOutcome { Caught, Survived, Inconclusive }

/** The changes the app under test can make to one element. */
enum class BreakKind(val label: String, val description: String) {
    HIDE("Hide", "Hide element"),
    TEXT("Text", "Change text"),
    DROP_TAP("Tap", "Drop tap"),
}

/** Edges in screen pixels. */
class Bounds(val l: Int, val t: Int, val r: Int, val b: Int) {
    fun left() = l
    fun top() = t
    fun right() = r
    fun bottom() = b
}

/** One element as a run saw it, and whether a step acted on it or checked it. */
data class ElementState(
    val id: String?,
    val text: String,
    val bounds: Bounds,
    val opens: String?,
    val touched: Boolean,
    val checked: Boolean,
) {
    /** What ignoring and entries name it by: its id, else its text. */
    val key: String get() = id ?: text
}

/** A screen a run reached: size, screenshot, elements, and the steps it was shown for. */
data class ScreenCapture(
    val name: String,
    val w: Int,
    val h: Int,
    val file: String?,
    val elements: List<ElementState>,
    val firstStep: Int,
    val lastStep: Int,
) {
    fun width() = w
    fun height() = h
    fun path() = file
}

/** Where a break lands: one element of one screen. */
data class Site(val screen: String, val elementId: String?, val text: String) {
    val label: String get() = "${elementId ?: "\"$text\""} on $screen"
    val snippet: String get() = "Shown as \"$text\""
}

data class Mutant(val operator: BreakKind, val site: Site)

/** A break's run: whether the app applied the break, and which step failed if one did. */
data class Execution(
    val applied: Boolean,
    val failedStep: Int? = null,
    val caughtBy: String? = null,
    val error: String? = null,
)

data class BreakCheck(val outcome: BreakOutcome, val execution: Execution, val mutation: Mutant)

/** The step after which a screen was shown, and the element's text. */
data class StepEvent(val step: Int, val text: String, val message: String?)

data class BreakResult(val check: BreakCheck, val event: StepEvent) {
    val outcome: BreakOutcome get() = check.outcome
    val name: String get() = check.mutation.operator.label
    val location: String get() = check.mutation.site.label
    val description: String
        get() = when (outcome) {
            BreakOutcome.Caught -> "step ${check.execution.failedStep} failed"
            BreakOutcome.Survived -> "flow still passed"
            BreakOutcome.Inconclusive -> inconclusiveReason(check.execution)
        }

    fun isUnresolved() = !check.execution.applied
}

/** The break running now, and on which device. */
data class MutationTarget(val label: String, val detail: String?, val serial: String)

/** The strength of a set of breaks: the caught share of the decided ones. */
data class StrengthSummary(val caught: Int, val inconclusive: Int, val survived: Int) {
    val total: Int get() = caught + survived
    val percent: Int? get() = if (total > 0) caught * 100 / total else null
    val note: String? get() = if (total == 0) "no break was decided" else null
}

/** One flow run on one device: its baseline and the breaks run against it. */
data class CheckTarget(
    val name: String,
    val serial: String,
    val platform: DevicePlatform,
    val details: List<String>,
    val path: String,
    val steps: Int,
    val stepsDone: Int = 0,
    val screens: List<ScreenCapture> = emptyList(),
    val planned: Int = 0,
    val breaks: List<BreakResult> = emptyList(),
    val failure: String? = null,
    val done: Boolean = false,
) {
    val strength: StrengthSummary get() = strengthOf(breaks)

    /** Texts whose change no step noticed. */
    val shown: List<BreakResult>
        get() = breaks.filter { it.outcome == BreakOutcome.Survived && it.check.mutation.operator == BreakKind.TEXT }
}

fun strengthOf(breaks: List<BreakResult>) = StrengthSummary(
    breaks.count { it.outcome == BreakOutcome.Caught },
    breaks.count { it.outcome == BreakOutcome.Inconclusive },
    breaks.count { it.outcome == BreakOutcome.Survived },
)

data class RunReport(val failure: String?, val strength: StrengthSummary, val units: List<CheckTarget>)

data class ScenarioTag(val name: String, val tags: List<String>)

/** One device's progress row. */
class BreakSlot(private val target: CheckTarget, private val now: MutationTarget?) {
    fun platform() = target.platform
    fun hits() = target.breaks
    fun breakCount() = target.planned
    fun isDone() = target.done
    fun target() = now
    fun expected() = target.details.joinToString(" · ")
    fun title() = target.name
}

/** A mutation check of one flow, or a coverage run shown as a report; all counts follow the targets. */
data class MutationReport(
    val id: String,
    val flowId: String,
    val name: String,
    val status: MutationStatus,
    val startedAt: Long,
    val targets: List<CheckTarget>,
    val endedAt: Long? = null,
    val errorMessage: String? = null,
    val target: MutationTarget? = null,
    val eta: Long? = null,
    val isCoverage: Boolean = false,
    val isFiltered: Boolean = false,
) {
    enum class MutationStatus { PREPARING, BASELINE, RUNNING, STOPPING, FINISHED, STOPPED, FAILED }

    val isRunning: Boolean get() = status in listOf(MutationStatus.PREPARING, MutationStatus.BASELINE, MutationStatus.RUNNING, MutationStatus.STOPPING)
    val breaks: List<BreakResult> get() = targets.flatMap { it.breaks }
    val total: Int get() = targets.sumOf { it.planned }
    val completed: Int get() = breaks.size
    val caught: Int get() = strength.caught
    val survived: Int get() = strength.survived
    val inconclusive: Int get() = strength.inconclusive
    val totalSteps: Int get() = targets.sumOf { it.steps }
    val step: Int get() = targets.sumOf { it.stepsDone }
    val strength: StrengthSummary get() = strengthOf(breaks)
    val subtitle: String get() = "${File(flowId).name} · ${targets.joinToString(", ") { it.name }.ifEmpty { "no device" }}"
    val detail: String get() = "$survived survived"
    val caption: String get() = formatDateTime(startedAt)
    val emptyMessage: String? get() = if (targets.isEmpty()) "No device was chosen." else null

    /** The baseline as a run record, for the coverage summary line. */
    val run: RunRecord
        get() = RunRecord(flowId, startedAt, targets.all { it.failure == null }, (endedAt ?: startedAt) - startedAt,
            targets.firstNotNullOfOrNull { it.failure }, null, null, false, targets.firstOrNull())

    /** One per platform, and only where a platform ran on several devices. */
    val runs: List<RunReport>
        get() = if (targets.size < 2) emptyList() else platforms().map { forPlatform(it) }
            .map { RunReport(errorMessage, it.strength, it.targets) }
    val runReport: RunReport? get() = runs.singleOrNull()

    fun slots() = targets.map { t -> BreakSlot(t, target?.takeIf { it.serial == t.serial }) }

    fun platforms() = targets.map { it.platform }.distinct()
        .map { p -> ScenarioTag(platformLabel(p), targets.filter { it.platform == p }.map { it.name }) }

    fun forPlatform(tag: ScenarioTag) =
        copy(targets = targets.filter { platformLabel(it.platform) == tag.name }, isFiltered = true)
}

// ── History ──

enum class HistoryKind { Runs, Mutation }

enum class EntryStatus { Finished, Stopped, Failed }

data class CheckResult(val strength: Int?, val killed: Int, val survived: Int)

private fun StrengthSummary.toResult() = CheckResult(percent, caught, survived)

data class HistoryDevice(val name: String, val details: List<String>, val result: CheckResult?)

/** A finished mutation check, kept with its report. */
data class HistoryEntry(val report: MutationReport) {
    val timestamp: Long get() = report.startedAt
    val result: CheckResult? get() = report.strength.toResult().takeIf { report.status != MutationStatus.FAILED }
    val status: EntryStatus
        get() = when (report.status) {
            MutationStatus.STOPPED -> EntryStatus.Stopped
            MutationStatus.FAILED -> EntryStatus.Failed
            else -> EntryStatus.Finished
        }
    val deviceLabel: String get() = "no device"
    val devices: List<HistoryDevice>
        get() = report.targets.map { HistoryDevice(it.name, it.details, it.strength.toResult().takeIf { _ -> it.failure == null }) }
}

/** One run of a unit (flow); coverage holds what it reached when it ran with coverage. */
data class RunRecord(
    val flowId: String,
    val startedAt: Long,
    val passed: Boolean,
    val durationMs: Long,
    val failureMessage: String?,
    val branch: String?,
    val commit: String?,
    val scheduled: Boolean,
    val coverage: CheckTarget?,
) {
    val checkSummary: CheckSummary?
        get() = coverage?.let { CheckSummary.of(CoverageSectionBuilder.build(it, CoverageData.empty())) }

    fun summaryLine() = "${formatDateTime(startedAt)} · ${if (passed) "passed" else "failed"}"
}

data class MutationHistory(
    val name: String,
    val loading: Boolean,
    val kind: HistoryKind,
    val runs: List<RunRecord>,
    val checks: List<HistoryEntry>,
    val warning: String? = null,
)

// ── Coverage ──

enum class CoverageFilter {
    SURVIVED, UNCHECKED, INCONCLUSIVE, CAUGHT,
    // Coverage kinds, least covered first.
    NOT_TOUCHED, TOUCHED, CHECKED, VERIFIED,
    // Headline counts of project coverage.
    TOTAL, PARTIAL, COVERED, UNCOVERED;

    companion object {
        fun breaks() = listOf(SURVIVED, UNCHECKED, INCONCLUSIVE, CAUGHT)

        fun coverage() = listOf(NOT_TOUCHED, TOUCHED, CHECKED, VERIFIED)

        /** A run with coverage alone knows of no caught break, so nothing is verified there. */
        fun report() = listOf(NOT_TOUCHED, TOUCHED, CHECKED)
    }
}

/** The workspace's coverage settings: the elements left out of checks. */
data class CoverageData(val ignored: List<String>) {
    companion object {
        fun empty() = CoverageData(emptyList())
    }
}

data class CoverageAction(val elementId: String?, val text: String)

/** A step to add to the flow after step [afterStep]. */
data class CheckEvent(val afterStep: Int, val text: String)

data class SectionId(val key: String)

interface ReportScreen {
    val id: SectionId

    fun firstStep(): Int
    fun lastStep(): Int
    fun baseline(): ScreenCapture
    fun elements(): List<CoverageElement>
}

interface CoverageElement {
    fun status(): CoverageFilter
    fun bounds(): Bounds
    fun id(): String
}

class CoverageEntry(
    val id: String,
    val outcome: CoverageFilter,
    val title: String,
    val description: String,
    val bounds: Bounds,
    val breaks: List<BreakResult> = emptyList(),
    val suggestedStep: CheckEvent? = null,
    val ignoreAction: CoverageAction? = null,
) : CoverageElement {
    override fun status() = outcome
    override fun bounds() = bounds
    override fun id() = id
}

class CoverageSection(
    override val id: SectionId,
    val entries: List<CoverageEntry>,
    val isCounted: Boolean,
    private val capture: ScreenCapture,
) : ReportScreen {
    override fun firstStep() = capture.firstStep
    override fun lastStep() = capture.lastStep
    override fun baseline() = capture
    override fun elements() = entries
}

/** Elements checked, touched only, and in all, over the counted screens. */
data class CheckSummary(val checked: Int, val partial: Int, val total: Int) {
    val reached: Int get() = checked + partial
    val percent: Int? get() = if (total > 0) checked * 100 / total else null
    val passed: Int get() = checked
    val pending: Int get() = partial
    val failed: Int get() = uncovered
    val lines: Int get() = total
    val uncovered: Int get() = total - reached
    val count: Int? get() = checked.takeIf { total > 0 }

    companion object {
        fun of(sections: List<CoverageSection>): CheckSummary {
            val entries = sections.filter { it.isCounted }.flatMap { it.entries }
            return CheckSummary(
                entries.count { it.outcome == CoverageFilter.CHECKED || it.outcome == CoverageFilter.VERIFIED },
                entries.count { it.outcome == CoverageFilter.TOUCHED },
                entries.size,
            )
        }
    }
}

/** One screen across the units that reached it. */
data class CoverageGroup(
    val key: String,
    val name: String,
    val order: Int,
    val section: CoverageSection,
    val reachedBy: List<String>,
) {
    val coverage: CheckSummary get() = CheckSummary.of(listOf(section))
    val isCovered: Boolean get() = coverage.checked > 0
}

data class UnitEntry(val id: String, val label: String)

/** Screens of the units' latest coverage; units lists those without any. */
data class CoverageReport(val units: List<UnitEntry>, val screens: List<CoverageGroup>, val unitCount: Int) {
    val summary: CheckSummary get() = CheckSummary.of(screens.map { it.section })
}

/** The open coverage view: the cards, or the screen dialog on [key]. */
data class CoverageRun(val key: String?)

// ── The Run Mutation form ──

data class CaptureSettings(val width: Int, val height: Int, val isFirstFlag: Boolean, val isSecondFlag: Boolean)

enum class LaunchOptions(val label: String) {
    DEFAULT("Keep app data"),
    CLEAR_DATA("Clear app data"),
}

object LaunchFlags {
    enum class LaunchFlag(val label: String) {
        FIRST("Capture screenshots"),
        SECOND("Record coverage"),
    }
}

data class PlannedRun(val devices: List<ConnectedDevice>, val options: Map<DevicePlatform, LaunchOptions>) {
    companion object {
        fun from(devices: List<ConnectedDevice>, options: Map<DevicePlatform, LaunchOptions>) = PlannedRun(devices, options)
    }
}

data class LaunchRequest(val capture: CaptureSettings, val flags: Set<LaunchFlags.LaunchFlag>, val kinds: List<BreakKind>)

class MutationSettings(private val flow: String, val name: String, val capture: CaptureSettings) {
    fun flowId() = flow
}
