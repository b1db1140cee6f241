/*
 * Builds the dialog that shows a mutation run while it progresses and after it ends, drawing
 * everything from one MutationReport passed down through each composable. RunPanel hands
 * ResultBody and ActionRow to ModalDialog as its body and footer. ResultBody stacks a header with
 * a progress bar, three count cards and a fixed-height area whose contents depend on whether the
 * run is still going and whether any break was inconclusive. The footer pairs a status sentence
 * with buttons that change once the run stops. Holds no state of its own, so each recomposition
 * redraws from the report's current values.
 */
package app.ui.mutation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.uiId
import app.ui.mutation.MutationReport.MutationStatus

/** Height of the result area below the stat cards. */
private val PanelHeight = 300.dp

/** Fixed width of the name column in the break list. */
private val LabelWidth = 92.dp

/** Dialog width while the report carries warnings. */
private val ExpandedWidth = 900.dp

/**
 * Progress dialog of a mutation run. While the run is going, dismissing it hides it and the footer
 * offers Hide and Stop; once the run has ended, dismissing closes it and the footer offers History,
 * Report and Close.
 */
@Composable
fun RunPanel(
    report: MutationReport,
    onHide: () -> Unit,
    onStop: () -> Unit,
    onClose: () -> Unit,
    onHistory: (() -> Unit)? = null,
    onReport: (() -> Unit)? = null,
) {
    // Any inconclusive break widens the dialog from 640.dp to ExpandedWidth. This is the same
    // count that makes ResultBody show ProgressScreen during the run.
    val widePane = report.inconclusive > 0

    // The dialog's own dismiss follows the footer. While the run is going it calls onHide, so
    // dismissing never ends the run. Afterwards it calls onClose.
    ModalDialog(
        title = "Run Mutation · ${report.name}",
        subtitle = report.subtitle,
        maxContentWidth = if (widePane) ExpandedWidth else 640.dp,
        modifier = Modifier.uiId("mutation.progress"),
        onClose = if (report.isRunning) onHide else onClose,
        content = { ResultBody(report) },
        closeBar = { ActionRow(report, onHide, onStop, onHistory, onReport, onClose) },
    )
}

/**
 * Shown while the run is going with no inconclusive breaks. The current target sits on top and the
 * finished breaks fill the rest of the column.
 */
@Composable
private fun ProgressColumn(report: MutationReport) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SectionLabel("Now running")
        TargetRow(report.target)
        Box(Modifier.height(4.dp))
        SectionLabel("Finished")
        // The weight lets the break list take whatever height the labels and target row leave
        // inside PanelHeight, so its own scroll area is bounded.
        BreakList(report, Modifier.weight(1f))
    }
}

@Composable
private fun TargetRow(target: MutationTarget?) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(32.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(ConductorChromeTokens.bg2)
            .border(1.dp, ConductorChromeTokens.border, RoundedCornerShape(6.dp))
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null target is drawn as a placeholder, so the row keeps its 32.dp height before the
        // first target is known.
        if (target == null) {
            Text("Starting…", fontSize = 12.5.sp, color = ConductorChromeTokens.textMuted)
        } else {
            Pill(target.label, PillTone.Indigo)
            // With no detail, only the pill is shown.
            target.detail?.let {
                Text(
                    it,
                    fontSize = 12.5.sp,
                    color = ConductorChromeTokens.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
private fun StatsSection(report: MutationReport) {
    // Until any breaks are planned, the header and bar follow the baseline run's steps.
    val baseline =
        report.total == 0 &&
            setOf(MutationStatus.PREPARING, MutationStatus.BASELINE, MutationStatus.STOPPING).contains(report.status)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row {
            val statLabel =
                when {
                    // Once breaks are planned, the header counts them, for example "3 of 10
                    // breaks". The same form is used when the run ends or fails before any were
                    // planned.
                    !baseline -> "${report.completed} of ${report.total} breaks"
                    // The step text is used only when the step count is known. Otherwise it would
                    // read "step 0 of 0".
                    report.totalSteps > 0 -> "Baseline run · step ${report.step} of ${report.totalSteps}"
                    else -> "Baseline run"
                }
            Text(statLabel, fontSize = 13.sp, color = ConductorChromeTokens.text, fontWeight = FontWeight.SemiBold)
            Box(Modifier.weight(1f))
            // The ETA is shown only while the run is going, even if the report still carries one
            // afterwards.
            report.eta?.takeIf { report.isRunning }?.let {
                Text("ETA ${formatDuration(it)}", fontSize = 12.sp, color = ConductorChromeTokens.textMuted)
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(ConductorChromeTokens.bg3),
        ) {
            if (baseline) {
                // Baseline progress is step over total steps, so step 3 of 12 fills 0.25 of the
                // bar. The divisor is floored at 1 so a zero total yields 0 rather than a division
                // by zero.
                ProgressBar(report.step.toFloat() / report.totalSteps.coerceAtLeast(1), ConductorChromeTokens.indigo)
            } else {
                // With no planned breaks the divisor becomes 1, so the counts (all zero then) give
                // empty segments. The three segments sit side by side in the order caught,
                // survived, inconclusive; each fills a share of the width the ones before it left.
                val total = report.total.coerceAtLeast(1).toFloat()
                // Example with total 10, caught 4, survived 3 and inconclusive 1. Caught fills 0.4
                // of the bar. Survived fills 3/6 of the remaining 0.6, which is 0.3. Inconclusive
                // fills 1/3 of the last 0.3, which is 0.1. Each segment ends up proportional to
                // its count.
                ProgressBar(report.caught / total, ConductorChromeTokens.pass)
                ProgressBar(report.survived / (total - report.caught).coerceAtLeast(1f), ConductorChromeTokens.fail)
                ProgressBar(report.inconclusive / (total - report.caught - report.survived).coerceAtLeast(1f), ConductorChromeTokens.textMuted)
            }
        }
    }
}

@Composable
private fun ProgressBar(
    fraction: Float,
    color: Color,
) {
    // A zero or negative share emits nothing, so empty segments take no width. Values above 1 are
    // capped at the full available width.
    if (fraction <= 0f) return
    Box(Modifier.fillMaxHeight().fillMaxWidth(fraction.coerceAtMost(1f)).background(color))
}

/**
 * One of the three equal-width count cards. The caller's modifier carries the weight that sizes
 * it.
 */
@Composable
private fun StatCard(
    label: String,
    value: String,
    color: Color,
    modifier: Modifier,
) {
    Column(
        modifier
            .clip(RoundedCornerShape(6.dp))
            .background(ConductorChromeTokens.bg2)
            .border(1.dp, ConductorChromeTokens.border, RoundedCornerShape(6.dp))
            .padding(10.dp),
    ) {
        SectionLabel(label)
        Text(value, fontSize = 18.sp, color = color, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun BreakList(
    report: MutationReport,
    modifier: Modifier,
) {
    // The placeholder takes the caller's modifier, so it holds the same weighted space the list
    // would.
    if (report.breaks.isEmpty()) {
        Text(
            "Breaks show here as they finish.",
            modifier = modifier,
            fontSize = 12.sp,
            color = ConductorChromeTokens.textFaint,
        )
        return
    }
    // The list scrolls inside its bounded height and draws the breaks in the report's order.
    Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        for (result in report.breaks) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The outcome picks both the glyph and its colour, matching the colours of the bar
                // segments and stat cards.
                val (icon, color) =
                    when (result.outcome) {
                        BreakOutcome.Caught -> "✓" to ConductorChromeTokens.pass
                        BreakOutcome.Survived -> "✗" to ConductorChromeTokens.fail
                        BreakOutcome.Inconclusive -> "?" to ConductorChromeTokens.textMuted
                    }
                // The fixed widths of the icon and name keep the location column aligned from row
                // to row.
                Text(icon, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = color, modifier = Modifier.width(14.dp))
                Text(
                    result.name,
                    fontSize = 12.sp,
                    color = ConductorChromeTokens.textMuted,
                    maxLines = 1,
                    modifier = Modifier.width(LabelWidth),
                )
                // Being weighted, the location is measured after the description and gets only the
                // width left over. A long description therefore squeezes it, and it is ellipsized
                // to one line.
                Text(
                    result.location,
                    fontSize = 12.sp,
                    color = ConductorChromeTokens.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    result.description,
                    fontSize = 11.5.sp,
                    color = ConductorChromeTokens.textMuted,
                )
            }
        }
    }
}

/**
 * The footer's status sentence. Running states describe the current phase, while ended states add
 * the break count and elapsed time.
 */
private fun statusLabel(report: MutationReport): String =
    when (report.status) {
        MutationStatus.PREPARING -> "Preparing…"
        MutationStatus.BASELINE -> "Recording the baseline run…"
        MutationStatus.RUNNING -> "Running breaks…"
        MutationStatus.STOPPING -> "Stopping after the current break…"
        // For example, 12 completed breaks over 125000 ms read "12 breaks · 2 min 5s".
        MutationStatus.FINISHED -> "${report.completed} breaks · ${elapsedLabel(report)}"
        MutationStatus.STOPPED -> "Stopped · ${report.completed} breaks · ${elapsedLabel(report)}"
        // A missing message still yields a readable line.
        MutationStatus.FAILED -> "Failed: ${report.errorMessage ?: "unknown error"}"
    }

private fun elapsedLabel(report: MutationReport): String {
    // Without an end time the span measures from start to start, so it reads "0s".
    val end = report.endedAt ?: report.startedAt
    return formatDuration(end - report.startedAt)
}

/**
 * Truncates to whole seconds, so 59999 ms reads "59s". From one minute up it splits into minutes
 * and seconds, so 125000 ms reads "2 min 5s".
 */
private fun formatDuration(ms: Long): String {
    val seconds = ms / 1000
    return if (seconds < 60) "${seconds}s" else "${seconds / 60} min ${seconds % 60}s"
}

@Composable
private fun ActionRow(
    report: MutationReport,
    onHide: () -> Unit,
    onStop: () -> Unit,
    onHistory: (() -> Unit)?,
    onReport: (() -> Unit)?,
    onClose: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted status text pushes the buttons to the right edge.
        Text(statusLabel(report), modifier = Modifier.weight(1f), fontSize = 11.5.sp, color = ConductorChromeTokens.textMuted)
        if (report.isRunning) {
            // Hide calls the same callback the dialog's dismiss uses while the run is going.
            GhostActionButton(label = "Hide", onClick = onHide)
            // Disabled once a stop has been requested.
            PrimaryActionButton(
                label = "Stop, keep results",
                enabled = report.status != MutationStatus.STOPPING,
                onClick = onStop,
            )
        } else {
            // History appears only when the caller supplies a handler.
            if (onHistory != null) {
                GhostActionButton(label = "History", onClick = onHistory)
            }
            // Report is offered only when at least one check finished without a failure.
            onReport?.takeIf { report.targets.any { it.failure == null } }?.let { open ->
                GhostActionButton(label = "Report", onClick = open)
            }
            // Close is always present once the run has ended, alongside whichever optional buttons
            // apply.
            PrimaryActionButton(label = "Close", onClick = onClose)
        }
    }
}

/**
 * The dialog body, in this order: header and bar, then the three count cards, then the result
 * area.
 */
@Composable
private fun ColumnScope.ResultBody(
    report: MutationReport,
) {
    StatsSection(report)

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        StatCard("Caught", "✓ ${report.caught}", ConductorChromeTokens.pass, Modifier.weight(1f))
        StatCard("Survived", "✗ ${report.survived}", ConductorChromeTokens.fail, Modifier.weight(1f))
        StatCard("Inconclusive", "? ${report.inconclusive}", ConductorChromeTokens.textMuted, Modifier.weight(1f))
    }

    // The result area keeps PanelHeight in every state, so the dialog does not jump in size when
    // its contents switch.
    Box(Modifier.fillMaxWidth().height(PanelHeight)) {
        // The branches are checked in order. A running report with inconclusive breaks gets
        // ProgressScreen, any other running report gets ProgressColumn, and an ended run gets
        // Report.
        if (report.isRunning && report.inconclusive > 0) {
            ProgressScreen(report)
        } else if (report.isRunning) {
            ProgressColumn(report)
        } else {
            Report(report, Modifier.fillMaxSize())
        }
    }
}
