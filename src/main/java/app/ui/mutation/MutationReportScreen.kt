/*
 * Shows one mutation report as a modal dialog in Compose: a row of header tabs and step chips,
 * outcome filter chips, then a list of sections, a screenshot and a details side panel.
 * MutationReportPanel holds all selection state (step index, view mode, section index, clicked
 * entry id, shown outcomes) and passes it down. The child composables only report clicks back
 * through callbacks. Action outcome messages live in a map remembered per report id, so an entry's
 * message survives switching between entries. The small helpers at the end map outcomes to labels,
 * marks and summary text.
 */
package app.ui.mutation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.copyToClipboard
import ge.devtool.app.ui.chrome.uiId
import java.io.File
import kotlinx.coroutines.launch

/**
 * Fixed width passed to the dialog, so the layout does not reflow with content size.
 */
private val DialogWidth: Dp = 1120.dp

/**
 * Height shared by the section list, screenshot and details panel row, so the three columns line
 * up.
 */
private val PanelHeight: Dp = 600.dp

/**
 * Width of the details panel; the screenshot takes whatever width remains through weight(1F).
 */
private val SidePanelWidth: Dp = 280.dp

/** The opened result window of a mutation report. */
@Composable
fun MutationReportPanel(
    report: MutationReport,
    file: File?,
    onClose: () -> Unit,
    data: CoverageData = CoverageData.empty(),
    onIgnore: (suspend (CoverageAction) -> Result<Unit>)? = null,
    onFix: (suspend (MutationReport, CheckTarget, CheckEvent) -> Result<Unit>)? = null,
    headerAction: (@Composable () -> Unit)? = null,
) {
    // Targets with a failure are dropped, so index and the step chips count only measured targets,
    // not report.targets.
    val checks = report.targets.filter { it.failure == null }

    // Keyed on report.id, so opening another report starts again at its first measured target.
    var index by remember(report.id) { mutableStateOf(0) }
    // Also keyed on index, so picking another step chip resets the section to 0 without an
    // explicit assignment in the chip callback.
    var sectionIndex by remember(report.id, index) { mutableStateOf(0) }
    // Same keys as sectionIndex: a step change clears the clicked entry, because ids of one target
    // need not exist in another.
    var selected by remember(report.id, index) { mutableStateOf<String?>(null) }
    // Outcome messages of the entries' actions, kept while this report is open.
    val actionMessages = remember(report.id) { mutableMapOf<String, MutableState<String?>>() }
    // Recomputed on every recomposition; whether onFix was supplied feeds into the layout choice.
    val layout = ReportLayout.forReport(report, onFix != null)
    // Keyed on report.id only, so the chosen view stays when the user switches steps.
    var mode by remember(report.id) {
        mutableStateOf(if (layout.startOnCoverage) ReportTab.COVERAGE else ReportTab.BREAKS)
    }
    // Every outcome starts selected.
    var selectedOutcomes by remember(report.id) { mutableStateOf(CoverageFilter.entries.toSet()) }
    // Null when every target failed; sections are then empty and the summary line reads "Nothing
    // was measured".
    val target = checks.getOrNull(index)
    // Rebuilt whenever the data argument changes, which is what can shrink the section list and
    // trigger the reset below.
    val sections = remember(target, mode, data) { target?.let { mode.buildSections(it, data) }.orEmpty() }
    // A refresh that leaves fewer sections than the chosen one starts again at the first.
    if (sectionIndex > sections.lastIndex) sectionIndex = 0
    // Null only when sections is empty, since sectionIndex was just clamped to a valid index.
    val section = sections.getOrNull(sectionIndex)
    // The clicked entry, else the first one whose outcome is shown.
    val entry = section?.entries?.let { entries ->
        entries.firstOrNull { it.id == selected }
            ?: entries.firstOrNull { it.outcome in selectedOutcomes }
    }

    // The footer lambda and the modifier are passed positionally after onClose; the trailing block
    // is the dialog body.
    ModalDialog(
        layout.title,
        summaryText(report, target),
        DialogWidth,
        onClose,
        {
            Row {
                // The weighted empty Box takes all free width, pushing Close to the right edge.
                Box(Modifier.weight(1F))
                PrimaryActionButton("Close", onClick = onClose)
            }
        },
        Modifier.uiId("mutation.report"),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            headerAction?.invoke()
            if (layout.viewTabs) {
                // A new view has different sections and outcome kinds, so section, clicked entry
                // and outcome filter all go back to their defaults here.
                ModeTabs(mode) {
                    mode = it
                    sectionIndex = 0
                    selected = null
                    selectedOutcomes = CoverageFilter.entries.toSet()
                }
            }
            // With one measured target the chips are hidden and index stays 0.
            if (checks.size > 1) {
                StepChips(checks.map { it.name }, index) { index = it }
            }
        }

        // Only the coverage view marks a section as not counted; the other views never show the
        // note.
        val notCounted = mode == ReportTab.COVERAGE && section != null && !section.isCounted
        // Coverage takes its chip kinds from the layout, while the other views use the kinds their
        // tab declares.
        OutcomeChips(
            if (mode == ReportTab.COVERAGE) layout.coverageKinds else mode.kinds,
            section?.entries.orEmpty(),
            selectedOutcomes,
            notCounted,
        ) {
            // Toggles one outcome: with {CAUGHT, SURVIVED} shown, clicking CAUGHT leaves
            // {SURVIVED}, and clicking it again restores both.
            selectedOutcomes = if (it in selectedOutcomes) {
                selectedOutcomes - it
            } else {
                selectedOutcomes + it
            }
        }

        Row(
            Modifier
                .fillMaxWidth()
                .height(PanelHeight),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The early return leaves only this Row's content, so sections[sectionIndex] below is
            // never read from an empty list.
            if (sections.isEmpty()) {
                Text(
                    mode.message,
                    color = ConductorChromeTokens.textMuted,
                    fontSize = 12.5.sp,
                )
                return@Row
            }
            // Choosing another section clears the clicked entry, so the details fall back to the
            // first entry with a shown outcome.
            StepList(sections, file, sectionIndex) {
                sectionIndex = it
                selected = null
            }
            // Gets the shown outcomes and the current entry id; a click stores the clicked item's
            // id, which the entry lookup above then matches.
            StepScreenshot(
                sections[sectionIndex],
                file,
                selectedOutcomes,
                entry?.id,
                { selected = it.id() },
                Modifier
                    .weight(1F)
                    .fillMaxHeight(),
            )
            // A fix callback is dropped when the layout does not allow fixes, even if the caller
            // supplied one.
            val fix = onFix?.takeIf { layout.applyFix }
            // Binds the report and the current target, leaving a callback that takes only the
            // suggested CheckEvent; it is null when either part is missing.
            val applyFix: (suspend (CheckEvent) -> Result<Unit>)? = fix?.let { apply ->
                target?.let { measured -> ActionInvoker(apply, report, measured)::runSuspend }
            }
            // Receives the report-scoped message map, so an applied fix or ignore keeps its
            // message when the entry is reopened.
            MutantDetails(
                entry,
                onIgnore,
                applyFix,
                Modifier
                    .width(SidePanelWidth)
                    .fillMaxHeight(),
                actionMessages,
            )
        }
    }
}

@Composable
private fun StepChips(labels: List<String>, index: Int, onStep: (Int) -> Unit) {
    // Scrolls horizontally, so many target names stay on one row instead of wrapping.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        labels.forEachIndexed { i, label ->
            Chip(label, i == index, onClick = { onStep(i) })
        }
    }
}

@Composable
private fun ModeTabs(mode: ReportTab, onMode: (ReportTab) -> Unit) {
    Row(
        Modifier.uiId("mutation.report.views"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // One chip per ReportTab entry in declaration order; the current mode is the highlighted
        // one.
        ReportTab.entries.forEach { tab ->
            Chip(tab.label, tab == mode, onClick = { onMode(tab) })
        }
    }
}

@Composable
fun OutcomeChips(
    outcomes: List<CoverageFilter>,
    entries: List<CoverageEntry>,
    selected: Set<CoverageFilter>,
    notCounted: Boolean,
    onOutcome: (CoverageFilter) -> Unit,
) {
    // Counts come from all entries of the section, not just the shown ones, so a deselected
    // outcome still reports its size. With outcomes [CAUGHT, CAUGHT, SURVIVED], the chips read "✓
    // Caught 2" and "✗ Survived 1".
    val counts = entries.groupingBy { it.outcome }.eachCount()

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A chip is drawn for every kind passed in, even one with no entries, which then shows 0.
        outcomes.forEach { item ->
            Chip(
                label = "${outcomeMark(item)} ${outcomeLabel(item)} ${counts[item] ?: 0}",
                selected = item in selected,
                color = statusColor(item),
                onClick = { onOutcome(item) },
            )
        }
        if (notCounted) {
            Text(
                "Not counted: the flow passes through",
                modifier = Modifier.uiId("mutation.report.notCounted").padding(start = 6.dp),
                color = ConductorChromeTokens.textMuted,
                fontSize = 11.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
fun Chip(label: String, selected: Boolean, color: Color = ConductorChromeTokens.indigo, onClick: () -> Unit) {
    // The accent colour only affects a selected chip; unselected chips use the neutral tokens
    // regardless of color.
    val foreground = if (selected) ConductorChromeTokens.text else ConductorChromeTokens.textFaint
    val background = if (selected) color.copy(alpha = 0.16F) else ConductorChromeTokens.bg2
    val border = if (selected) color.copy(alpha = 0.6F) else ConductorChromeTokens.border
    // clip comes before background, border and clickable, so the fill, outline and click area all
    // follow the chip shape.
    Text(
        label,
        modifier = Modifier
            .clip(ConductorChromeTokens.chipShape())
            .background(background)
            .border(1.dp, border, ConductorChromeTokens.chipShape())
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = foreground,
        fontSize = 11.5.sp,
        maxLines = 1,
    )
}

@Composable
fun MutantDetails(
    entry: CoverageEntry?,
    onIgnore: (suspend (CoverageAction) -> Result<Unit>)?,
    onFix: (suspend (CheckEvent) -> Result<Unit>)?,
    modifier: Modifier,
    actionMessages: MutableMap<String, MutableState<String?>> = remember { mutableMapOf() },
) {
    Column(
        modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (entry == null) {
            Text(
                "Click a box on the screen.",
                color = ConductorChromeTokens.textMuted,
                fontSize = 12.sp,
            )
            // Returns from the whole composable, so none of the sections below are drawn without
            // an entry.
            return
        }

        Text(
            entry.title,
            color = ConductorChromeTokens.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(
                Modifier
                    .size(8.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(statusColor(entry.outcome)),
            )
            Text(
                outcomeLabel(entry.outcome),
                color = statusColor(entry.outcome),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(entry.description, color = ConductorChromeTokens.textMuted, fontSize = 12.sp)

        if (entry.breaks.isNotEmpty()) {
            SectionLabel("Breaks")
            entry.breaks.forEach { BreakRow(it) }
        }

        // The copyable step is shown whenever the entry has one; the Apply fix button also needs a
        // fix callback.
        entry.suggestedStep?.let { step ->
            SuggestedStep(step.afterStep, step.text)
            onFix?.let { fix ->
                ActionRow(
                    entry.id,
                    actionMessages,
                    "Apply fix",
                    "Adding…",
                    "Added after step ${step.afterStep}: run the check again to see it caught.",
                    "Couldn't add the step",
                ) { fix(step) }
            }
        }

        val action = entry.ignoreAction
        // Ignoring needs both an action on the entry and a handler from the caller; either one
        // missing hides the whole section.
        if (action != null && onIgnore != null) {
            SectionLabel("Not worth checking?")
            // An element id is preferred for the message; only without one is the ignored text
            // quoted.
            val what = action.elementId?.let { "the element $it" } ?: "the text \"${action.text}\""
            ActionRow(
                entry.id,
                actionMessages,
                "Ignore in checks",
                "Adding…",
                "Added $what to mutation-ignore.json: the next check leaves it out.",
                "Couldn't add it",
            ) { onIgnore(action) }
        }
    }
}

/** A button that runs [action] once; its outcome message then replaces the button. */
@Composable
private fun ActionRow(
    key: String,
    messages: MutableMap<String, MutableState<String?>>,
    label: String,
    busyLabel: String,
    doneMessage: String,
    failMessage: String,
    action: suspend () -> Result<Unit>,
) {
    // Kept in [messages] per action and entry id, so another entry gets a fresh button while this
    // one keeps its outcome message when it is shown again.
    val messageState = messages.getOrPut("$label $key") { mutableStateOf(null) }
    // Busy is remembered per entry key, unlike the message, so it is not kept in the shared map.
    val busyState = remember(key) { mutableStateOf(false) }
    val message by messageState
    var busy by busyState
    val scope = rememberCoroutineScope()

    // Text returns Unit, which is non-null, so the button after ?: is drawn only while no message
    // is stored.
    message?.let {
        Text(it, color = ConductorChromeTokens.textMuted, fontSize = 11.5.sp)
    } ?: GhostActionButton(if (busy) busyLabel else label, onClick = {
        if (busy) return@GhostActionButton
        busy = true
        scope.launch {
            // Runs in the composition's scope, which is cancelled if this row leaves the
            // composition before the action finishes.
            ResultStateUpdater(action, doneMessage, failMessage, messageState, busyState).runSuspend()
        }
    })
}

@Composable
private fun BreakRow(result: BreakResult) {
    val check = result.check
    // Caught prefers the caught-by name and otherwise names the failed step, falling back to "?".
    // For example caughtBy null and failedStep 3 gives "step 3 failed".
    val (mark, detail) = when (check.outcome) {
        BreakOutcome.Caught -> "✓" to (check.execution.caughtBy?.let { "caught in $it" } ?: "step ${check.execution.failedStep ?: "?"} failed")
        BreakOutcome.Survived -> "✗" to "flow still passed"
        BreakOutcome.Inconclusive -> "?" to inconclusiveReason(check.execution)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            mark,
            color = statusColor(filterFor(check.outcome)),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Column {
            Text(check.mutation.site.label, color = ConductorChromeTokens.text, fontSize = 12.sp)
            Text(detail, color = ConductorChromeTokens.textMuted, fontSize = 11.sp)
        }
    }
}

@Composable
private fun SuggestedStep(afterStep: Int, step: String) {
    SectionLabel("Suggested step · after step $afterStep")
    Text(
        step,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(5.dp))
            .background(ConductorChromeTokens.bg0)
            .padding(8.dp),
        color = ConductorChromeTokens.text,
        fontSize = 11.5.sp,
        fontFamily = AppFonts.mono,
    )
    // Copies only the step text, not the "after step" heading above it.
    GhostActionButton("Copy step", onClick = { copyToClipboard(step) })
}

/**
 * Coverage reports join the target name, run summary line and caption with " · ", dropping blank
 * parts. A blank caption gives "Login · run …".
 */
private fun summaryText(report: MutationReport, target: CheckTarget?): String = when {
    target == null -> "Nothing was measured"
    report.isCoverage -> listOf(
        target.name,
        "run ${report.run.summaryLine()}",
        report.caption,
    ).filter { it.isNotBlank() }.joinToString(" · ")
    else -> "${target.name} · ${target.strength.percent?.let { "$it%" } ?: "n/a"} · " +
        "${target.strength.caught} of ${target.strength.total} breaks caught · " +
        report.caption
}

/** The coverage outcome whose colour a break outcome is drawn in. */
private fun filterFor(outcome: BreakOutcome): CoverageFilter = when (outcome) {
    // The when has no else, so a new BreakOutcome value fails to compile until it is mapped here.
    BreakOutcome.Caught -> CoverageFilter.CAUGHT
    BreakOutcome.Survived -> CoverageFilter.SURVIVED
    BreakOutcome.Inconclusive -> CoverageFilter.INCONCLUSIVE
}

/**
 * Exhaustive over CoverageFilter with no else, so adding a filter kind forces a label to be
 * chosen.
 */
fun outcomeLabel(outcome: CoverageFilter): String = when (outcome) {
    CoverageFilter.SURVIVED -> "Survived"
    CoverageFilter.UNCHECKED -> "Unchecked"
    CoverageFilter.INCONCLUSIVE -> "Inconclusive"
    CoverageFilter.CAUGHT -> "Caught"
    CoverageFilter.NOT_TOUCHED -> "Not touched"
    CoverageFilter.TOUCHED -> "Touched"
    CoverageFilter.CHECKED -> "Checked"
    CoverageFilter.VERIFIED -> "Verified"
    CoverageFilter.TOTAL -> "Total"
    CoverageFilter.PARTIAL -> "Partial"
    CoverageFilter.COVERED -> "Covered"
    CoverageFilter.UNCOVERED -> "Uncovered"
}

/**
 * Several kinds share a mark, such as TOUCHED and PARTIAL both using "◐", so chips pair the mark
 * with the label to tell them apart.
 */
fun outcomeMark(outcome: CoverageFilter): String = when (outcome) {
    CoverageFilter.SURVIVED -> "✗"
    CoverageFilter.UNCHECKED -> "!"
    CoverageFilter.INCONCLUSIVE -> "?"
    CoverageFilter.CAUGHT -> "✓"
    CoverageFilter.NOT_TOUCHED -> "○"
    CoverageFilter.TOUCHED -> "◐"
    CoverageFilter.CHECKED -> "◉"
    CoverageFilter.VERIFIED -> "●"
    CoverageFilter.TOTAL -> "Σ"
    CoverageFilter.PARTIAL -> "◐"
    CoverageFilter.COVERED -> "●"
    CoverageFilter.UNCOVERED -> "○"
}
