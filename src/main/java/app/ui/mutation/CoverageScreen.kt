/*
 * Renders a modal coverage dialog for a project. While the report is null it shows a loading line.
 * Once a report exists, it shows a headline of summary stats, a row of sort chips and an adaptive
 * grid of screen cards in the chosen order. The footer row describes the units and the running
 * count. It offers Stop while anything runs, otherwise a run button over all of the report's
 * units. The sort choice lives in local remembered state, and clicks are passed out through the
 * callbacks.
 */
package app.ui.mutation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.uiId

/** Widest the coverage dialog's content may grow. */
private val MaxContentWidth = 1120.dp

/** Fixed height of the screen grid and of its empty-state text. */
private val ScreenGridHeight = 560.dp

/** Minimum width of an adaptive grid cell. */
private val CellMinWidth = 200.dp

@Composable
fun CoverageContent(
    title: String,
    report: CoverageReport?,
    running: List<String>,
    onScreenSelected: (String) -> Unit,
    onRun: (List<UnitEntry>) -> Unit,
    onStop: () -> Unit,
    onClose: () -> Unit,
) {
    // Starts at LOWEST and is held with remember, so it survives recomposition but resets once
    // this composable leaves composition; changing it re-sorts the grid below.
    var sortOrder by remember { mutableStateOf(SortOrder.LOWEST) }
    ModalDialog(
        title = "Coverage · $title",
        subtitle = CoverageSummary.describeReport(report),
        maxContentWidth = MaxContentWidth,
        onClose = onClose,
        closeBar = {
            RunStatusRow(
                units = report?.units.orEmpty(),
                running = running,
                onRun = onRun,
                onStop = onStop,
                onClose = onClose,
            )
        },
        modifier = Modifier.uiId("coverage.project"),
    ) {
        // Returning from the content lambda skips the headline, sort row and grid until a report
        // arrives; the close bar still renders, getting an empty unit list through orEmpty.
        if (report == null) {
            Text(
                "Reading coverage…",
                color = ConductorChromeTokens.textMuted,
                fontSize = 12.5.sp,
            )
            return@ModalDialog
        }
        CoverageHeadline(report)
        Row(
            modifier = Modifier.uiId("coverage.project.sort"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Sort", color = ConductorChromeTokens.textDim, fontSize = 11.sp)
            SortOrder.entries.forEach { order ->
                Chip(order.label, order == sortOrder) { sortOrder = order }
            }
        }

        // The empty message takes the grid's fixed height, so the dialog keeps the same size
        // whether or not screens exist.
        if (report.screens.isEmpty()) {
            Text(
                "No coverage yet: run a unit with coverage (Run menu) or Run Mutation, and its screens show here.",
                modifier = Modifier.height(ScreenGridHeight),
                color = ConductorChromeTokens.textMuted,
                fontSize = 12.5.sp,
            )
            return@ModalDialog
        }

        // The sorted list is cached against both report and sortOrder, so sorting reruns only when
        // one of them changes, not on every recomposition.
        val screens = remember(report, sortOrder) { sortOrder.sort(report.screens) }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(CellMinWidth),
            modifier = Modifier.fillMaxWidth().height(ScreenGridHeight).uiId("coverage.project.screens"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keying items by screen.key keeps each card's identity stable across re-sorts; the
            // lazy grid requires these keys to be unique within the list.
            items(screens, key = { it.key }) { screen ->
                EntryCard(entry = screen, onClick = { onScreenSelected(screen.key) })
            }
        }
    }
}

/** Headline stats: overall percent, progress summary and per-kind counts. */
@Composable
private fun CoverageHeadline(report: CoverageReport) {
    val summary = report.summary
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = ProgressTextFormatter.formatPercent(summary),
            color = ConductorChromeTokens.teal,
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = AppFonts.mono,
            maxLines = 1,
        )
        // The weight gives this text whatever width is left after the percent and the chips, so a
        // long summary ellipsizes instead of pushing the chips out.
        Text(
            text = "checked · " + ProgressTextFormatter.progressSummary(summary),
            modifier = Modifier.weight(1f),
            color = ConductorChromeTokens.textMuted,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Covered is derived as lines minus uncovered, for example 120 lines with 30 uncovered
        // shows 90 covered. mapOf keeps insertion order, so the chips appear as Total, Partial,
        // Covered, Uncovered.
        mapOf(
            CoverageFilter.TOTAL to summary.total,
            CoverageFilter.PARTIAL to summary.partial,
            CoverageFilter.COVERED to summary.lines - summary.uncovered,
            CoverageFilter.UNCOVERED to summary.uncovered,
        ).forEach { (kind, value) -> MetricRow(kind, value) }
    }
}

@Composable
private fun MetricRow(kind: CoverageFilter, value: Int) {
    // One status color per kind tints both the fill (16% alpha) and the border (60% alpha), so
    // each chip reads as a single hue.
    val color = statusColor(kind)
    val shape = RoundedCornerShape(12.dp)
    Text(
        text = "${outcomeMark(kind)} ${outcomeLabel(kind)} $value",
        modifier = Modifier.clip(shape).background(color.copy(alpha = 0.16f))
            .border(1.dp, color.copy(alpha = 0.6f), shape).padding(horizontal = 10.dp, vertical = 4.dp),
        color = ConductorChromeTokens.text,
        fontSize = 11.5.sp,
        maxLines = 1,
    )
}

@Composable
private fun RunStatusRow(
    units: List<UnitEntry>,
    running: List<String>,
    onRun: (List<UnitEntry>) -> Unit,
    onStop: () -> Unit,
    onClose: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The description combines the unit list with only the count of running entries, not their
        // names.
        Text(
            CoverageSummary.describeUnits(units, running.size),
            modifier = Modifier.weight(1f),
            color = ConductorChromeTokens.textMuted,
            fontSize = 11.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Stop takes precedence: while any run is active, the run button is hidden. With no units
        // and nothing running, only Close is shown.
        if (running.isNotEmpty()) {
            GhostActionButton(label = "Stop", onClick = onStop)
        } else if (units.isNotEmpty()) {
            Box(modifier = Modifier.uiId("coverage.project.runMissing")) {
                // The whole unit list from the report is handed to onRun, not a filtered subset.
                GhostActionButton(label = "Run with coverage", onClick = { onRun(units) })
            }
        }
        PrimaryActionButton(label = "Close", onClick = onClose)
    }
}
