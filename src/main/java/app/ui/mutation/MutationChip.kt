/*
 * Renders a compact, clickable chip that shows the state of a mutation run from a MutationReport.
 * Chip lays out a colored status dot, a fixed title, a status label and, while the run is going, a
 * progress bar. The label text and the bar fraction come from pure helpers that read the report's
 * status and counts. The finished label uses findSummary, which chooses between the report's own
 * counts and a stored summary. The only state kept across recompositions is the dot's pulse
 * animation, so each recomposition shows exactly the report passed in.
 */
package app.ui.mutation

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.chrome.uiId

/**
 * Shared sizes for the chip's parts; chipHeight fixes the row height, so the dot, texts and bar
 * are all centered within 24 dp.
 */
private val chipHeight = 24.dp
private val cornerRadius = 4.dp
private val horizontalPadding = 10.dp
private val spacing = 7.dp
private val textSize = 12.sp
private val dotSize = 7.dp
private val barWidth = 48.dp
private val barHeight = 4.dp
private val maxTextWidth = 200.dp

/**
 * Shows the mutation status; clicking invokes [onClick].
 */
@Composable
internal fun Chip(report: MutationReport, onClick: () -> Unit) {
    val shape = RoundedCornerShape(cornerRadius)
    // A running report switches to an indigo background with white content so a live run stands
    // out; every other status uses the neutral tokens.
    val bg = if (report.isRunning) ConductorChromeTokens.indigoDim else ConductorChromeTokens.bg3
    val content = if (report.isRunning) Color.White else ConductorChromeTokens.text
    Row(
        Modifier
            .uiId("mutation.chip")
            .height(chipHeight)
            .clip(shape)
            .background(bg)
            .border(1.dp, ConductorChromeTokens.indigo.copy(alpha = 0.45f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        StatusDot(report)
        Text(
            "Mutation",
            color = content,
            maxLines = 1,
            style = tightTextStyle(textSize, FontWeight.SemiBold)
        )
        Text(
            statusLabel(report),
            color = content.copy(alpha = 0.8f),
            style = tightTextStyle(textSize),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = maxTextWidth)
        )
        if (report.isRunning) ProgressBar(progressFraction(report))
    }
}

@Composable
private fun StatusDot(report: MutationReport) {
    val color = when (report.status) {
        // A finished run gets the pass color only when inconclusive is exactly 0; for example, 2
        // inconclusive shows warn even if every other mutant was caught.
        MutationReport.MutationStatus.FINISHED -> if (report.inconclusive == 0) ConductorChromeTokens.pass else ConductorChromeTokens.warn
        MutationReport.MutationStatus.FAILED -> ConductorChromeTokens.fail
        MutationReport.MutationStatus.STOPPED -> ConductorChromeTokens.textMuted
        else -> Color.White
    }
    // While running, alpha moves from 1 to 0.3 over 700 ms and back, repeating until the report
    // stops running; otherwise the dot stays fully opaque.
    val alpha = if (report.isRunning) {
        val transition = rememberInfiniteTransition()
        transition.animateFloat(
            1f, 0.3f,
            infiniteRepeatable(tween(700), RepeatMode.Reverse)
        ).value
    } else {
        1f
    }
    Box(
        Modifier
            .size(dotSize)
            .alpha(alpha)
            .clip(CircleShape)
            .background(color)
    )
}

@Composable
private fun ProgressBar(fraction: Float) {
    Box(
        Modifier
            .width(barWidth)
            .height(barHeight)
            .clip(RoundedCornerShape(2.dp))
            .background(Color.White.copy(alpha = 0.25f))
    ) {
        // The fill width is coerced into 0..1, so a fraction of 1.2 draws a full bar and a
        // negative value draws none.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .background(Color.White)
        )
    }
}

private fun statusLabel(r: MutationReport): String = when (r.status) {
    MutationReport.MutationStatus.FAILED -> "failed"
    MutationReport.MutationStatus.FINISHED -> {
        val summary = findSummary(r)
        // The percent is whole, cut down rather than rounded, e.g. 7 of 9 caught shows "77% · "
        // followed by detail; with no summary or no percent the label is just "done".
        summary?.percent?.let { "$it% · ${r.detail}" } ?: "done"
    }
    MutationReport.MutationStatus.STOPPED -> "stopped"
    else -> when {
        // A total of 0 means no breaks are counted yet, so the baseline phase is shown; with step
        // 2 and totalSteps 5 the label is "baseline 2/5".
        r.total == 0 && r.totalSteps > 0 ->
            "baseline ${r.step}/${r.totalSteps}"
        r.total == 0 -> "baseline"
        else -> "${r.completed}/${r.total} breaks"
    }
}

/**
 * Follows the same priority as statusLabel: break counts first, then baseline steps, else 0. For
 * example, completed 3 of total 10 gives 0.3, and total 0 with step 2 of 5 gives 0.4.
 */
private fun progressFraction(r: MutationReport): Float = when {
    r.total > 0 -> r.completed.toFloat() / r.total
    r.totalSteps > 0 -> r.step.toFloat() / r.totalSteps
    else -> 0f
}

/** Summary built from the report's own counts for multi-run reports, otherwise the run
 *  report's summary, falling back to the first check target's. */
private fun findSummary(r: MutationReport): StrengthSummary? = when {
    // A single run or an empty runs list takes the next branch; if neither runReport's strength
    // nor a first target's is present, the result is null and statusLabel shows "done".
    r.runs.size > 1 -> StrengthSummary(r.caught, r.inconclusive, r.survived)
    else -> r.runReport?.strength ?: r.targets.firstOrNull()?.strength
}
