/*
 * Draws a small clickable coverage chip for a run, or nothing when the run has no check summary.
 * Chip wraps ChipBody in a hover tooltip that shows the checked-summary text. ChipBody lays out a
 * label, the formatted percent and a stacked bar. Bars splits a fixed width among Segment boxes by
 * each count's share. The file-level sizes let the chip and the tooltip share one corner radius.
 */
package app.ui.mutation

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.chrome.uiId

private val chipHeight = 24.dp
private val cornerRadius = 4.dp
private val horizontalPadding = 10.dp
private val spacing = 7.dp
private val labelFontSize = 12.sp
private val barWidth = 40.dp
private val barHeight = 4.dp

@Composable
fun Chip(
    run: RunRecord,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.uiId("editor.coverageChip"),
) {
    // Runs without a check summary render nothing, so callers need not check for null first.
    val summary = run.checkSummary ?: return
    val shape = RoundedCornerShape(cornerRadius)
    TooltipArea(tooltip = { Label(ProgressTextFormatter.checkedSummary(summary)) }, delayMillis = 400) {
        ChipBody(modifier, shape, onClick, summary)
    }
}

@Composable
private fun ChipBody(modifier: Modifier, shape: RoundedCornerShape, onClick: () -> Unit, summary: CheckSummary) {
    // Clipping comes before the background and border so the fill follows the rounded corners. The
    // click handler sits before the padding, so the padded area is clickable too.
    val m = modifier
        .height(chipHeight)
        .clip(shape)
        .background(ConductorChromeTokens.bg3)
        .border(1.dp, ConductorChromeTokens.teal.copy(alpha = 0.45f), shape)
        .clickable(onClick = onClick)
        .padding(horizontal = horizontalPadding)
    Row(m, Arrangement.spacedBy(spacing), Alignment.CenterVertically) {
        Text("Coverage", color = ConductorChromeTokens.text,
            maxLines = 1, style = tightTextStyle(labelFontSize, FontWeight.SemiBold))
        Text(ProgressTextFormatter.formatPercent(summary), color = ConductorChromeTokens.teal,
            maxLines = 1,
            style = tightTextStyle(labelFontSize, FontWeight.Bold))
        // The bar has a fixed 40 dp width, so its length does not change with the percent text
        // beside it.
        Bars(summary, barWidth)
    }
}

// Stacked bar of passed, pending and failed counts, each weighted by its share of the total.
@Composable
internal fun Bars(summary: CheckSummary, width: Dp) {
    val total = summary.total
    // A non-positive total draws no bar at all, which also avoids dividing by zero below.
    if (total <= 0) return
    Row(
        Modifier.width(width).height(barHeight).clip(RoundedCornerShape(2.dp)),
        Arrangement.Start,
        Alignment.Top,
    ) {
        // Segments run left to right as passed, pending, failed. For example, passed 3, pending 1
        // and failed 0 give weights 0.75 and 0.25, which is 30 dp and 10 dp of a 40 dp bar. Row
        // weights are relative, so any segments shown fill the whole width.
        Segment(summary.passed, total, ConductorChromeTokens.teal)
        Segment(summary.pending, total, ConductorChromeTokens.indigo)
        Segment(summary.failed, total, ConductorChromeTokens.warn)
    }
}

@Composable
private fun RowScope.Segment(count: Int, total: Int, color: Color) {
    // Skipping non-positive counts matters because Modifier.weight rejects a weight of zero or
    // less.
    if (count > 0) Box(Modifier.weight(count.toFloat() / total).fillMaxHeight().background(color))
}

@Composable
private fun Label(text: String) {
    val shape = RoundedCornerShape(cornerRadius)
    // The tooltip reuses the chip's corner radius and background but uses the stronger border
    // color.
    val m = Modifier
        .clip(shape)
        .background(ConductorChromeTokens.bg3)
        .border(1.dp, ConductorChromeTokens.borderStrong, shape)
        .padding(horizontal = 8.dp, vertical = 4.dp)
    Box(m) { Text(text, color = ConductorChromeTokens.text, fontSize = 11.sp) }
}
