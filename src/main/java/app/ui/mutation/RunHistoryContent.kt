/*
 * Renders a table of recorded test runs in Compose. RunTable shows a muted placeholder when the
 * list is empty; otherwise it draws a fixed header row, then a scrollable column with one RunRow
 * per run, each followed by a divider. Each row lays out the start time, a pass or fail pill, the
 * duration, a flexible details column and a coverage cell. The shared width constants keep header
 * cells aligned over row cells. The coverage cell is the only clickable element and passes its run
 * to onRun.
 */
package app.ui.mutation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.uiId
import java.util.Locale

/**
 * These widths are used by both HeaderCell and the row cells, so each header lines up over its
 * column; the details column takes whatever width is left through weight(1f) in both the header
 * and the rows.
 */
private val runColumnWidth: Dp = 130.dp
private val resultColumnWidth: Dp = 80.dp
private val tookColumnWidth: Dp = 70.dp
private val coverageColumnWidth: Dp = 130.dp

/**
 * The Run history table: one row per recorded test run.
 */
@Composable
fun RunTable(
    runs: List<RunRecord>,
    onRun: (RunRecord) -> Unit = {},
) {
    // An empty list shows only this hint, with no header or dividers.
    if (runs.isEmpty()) {
        Text(
            text = "Runs show here once they finish.",
            color = ConductorChromeTokens.textMuted,
            fontSize = 12.5.sp,
        )
    } else {
        Column(modifier = Modifier) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                HeaderCell("Run", runColumnWidth)
                HeaderCell("Result", resultColumnWidth)
                HeaderCell("Took", tookColumnWidth)
                // DETAILS is written here instead of through HeaderCell because it needs a weight
                // instead of a fixed width, so it is given already in uppercase.
                Text(
                    text = "DETAILS",
                    modifier = Modifier.weight(1f),
                    color = ConductorChromeTokens.textDim,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
                HeaderCell("Coverage", coverageColumnWidth)
            }
            HDivider()
            // Only the rows scroll, so the header stays in place above them.
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                for (run in runs) {
                    RunRow(run, onRun)
                    HDivider()
                }
            }
        }
    }
}

@Composable
private fun RunRow(run: RunRecord, onRun: (RunRecord) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = formatDateTime(run.startedAt),
            modifier = Modifier.width(runColumnWidth),
            color = ConductorChromeTokens.text,
            fontSize = 12.sp,
        )
        Box(modifier = Modifier.width(resultColumnWidth)) {
            Pill(
                label = if (run.passed) "Passed" else "Failed",
                tone = if (run.passed) PillTone.Pass else PillTone.Fail,
            )
        }
        Text(
            text = formatDuration(run.durationMs),
            modifier = Modifier.width(tookColumnWidth),
            color = ConductorChromeTokens.textMuted,
            fontSize = 12.sp,
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The failure line appears only when failureMessage is non-null, and it is cut to one
            // line with an ellipsis.
            run.failureMessage?.let { failure ->
                Text(
                    text = failure,
                    color = ConductorChromeTokens.fail,
                    fontSize = 11.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Null parts are dropped before joining, so no stray separators appear. For example,
            // branch "main", commit null and scheduled true give "main · scheduled". With every
            // part null and scheduled false, the result is empty and no line is drawn.
            val summary = listOfNotNull(
                run.branch,
                run.commit,
                if (run.scheduled) "scheduled" else null,
            ).joinToString(" · ")
            if (summary.isNotEmpty()) {
                Text(
                    text = summary,
                    color = ConductorChromeTokens.textMuted,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        CoverageCell(run, onRun)
    }
}

@Composable
private fun CoverageCell(run: RunRecord, onRun: (RunRecord) -> Unit) {
    val summary = run.checkSummary
    // Coverage is shown only when both coverage and checkSummary are present. Otherwise a dash
    // fills the column and nothing is clickable, so onRun cannot fire for that run.
    if (run.coverage == null || summary == null) {
        Text(
            text = "—",
            modifier = Modifier.width(coverageColumnWidth),
            color = ConductorChromeTokens.textMuted,
            fontSize = 12.sp,
        )
    } else {
        // clickable comes before padding, so the vertical padding is inside the click target.
        Column(
            modifier = Modifier
                .uiId("history.run.coverage")
                .width(coverageColumnWidth)
                .clickable { onRun(run) }
                .padding(vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = ProgressTextFormatter.formatPercent(summary),
                color = ConductorChromeTokens.teal,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Text(
                text = ProgressTextFormatter.progressSummary(summary),
                color = ConductorChromeTokens.textMuted,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun HeaderCell(text: String, width: Dp) {
    // Locale.ROOT makes the uppercasing independent of the device locale, so a locale with
    // different casing rules cannot change the header text.
    Text(
        text = text.uppercase(Locale.ROOT),
        modifier = Modifier.width(width),
        color = ConductorChromeTokens.textDim,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Integer division drops any partial second. For example, 59999 ms gives "59s", and 125000 ms is
 * 125 s, which gives "2m 5s". Durations of an hour or more are still shown only in minutes, such
 * as "75m 0s".
 */
private fun formatDuration(millis: Long): String {
    val seconds = millis / 1000
    return if (seconds < 60L) {
        "${seconds}s"
    } else {
        "${seconds / 60}m ${seconds % 60}s"
    }
}
