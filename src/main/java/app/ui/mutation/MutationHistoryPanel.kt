package app.ui.mutation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConfirmDialog
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.uiId

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The mutation history window. Two kinds: a Runs table of run outcomes and a
 * Mutation section with the strength trend chart and the per-check table
 * (newest first, rows click through to their check). Clearing the shown log
 * always goes through a confirm dialog.
 */
@Composable
fun HistoryPanel(
    history: MutationHistory,
    onSelectKind: (HistoryKind) -> Unit,
    onCheckSelect: (HistoryEntry) -> Unit,
    onClose: () -> Unit,
    onRunCoverage: (RunRecord) -> Unit = {},
    onConfirmClear: () -> Unit = {},
) {
    var confirmClear by remember { mutableStateOf(false) }
    ModalDialog(
        "History · ${history.name}",
        // Summary line: pass rate (runs) or strength trend (checks) at a glance.
        if (history.loading) "Loading…" else summaryLine(history),
        680.dp,
        onClose,
        {
            // "Clear …" is enabled only with a non-empty loaded log and asks
            // for confirmation before anything is removed.
            Row(verticalAlignment = Alignment.CenterVertically) {
                val runsNow = history.kind == HistoryKind.Runs
                // The count is for the shown kind only, matching what Clear removes.
                val currentCount = if (runsNow) history.runs.size else history.checks.size
                GhostActionButton(
                    if (runsNow) "Clear runs" else "Clear checks",
                    modifier = Modifier.uiId("mutation.history.clear"),
                    enabled = !history.loading && currentCount > 0,
                ) { confirmClear = true }
                // This spacer pushes Close to the right edge.
                Box(Modifier.weight(1f))
                PrimaryActionButton("Close", onClick = onClose)
            }
        },
        Modifier.uiId("mutation.history"),
    ) {
        if (confirmClear) {
            // The flag is reset before onConfirmClear runs, so the dialog closes even if the
            // callback changes history.
            ClearConfirmDialog(
                history = history,
                onConfirm = { confirmClear = false; onConfirmClear() },
                onDismiss = { confirmClear = false },
            )
        }
        // Run/Mutation kind tabs.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            FilterChip("Runs · ${history.runs.size}", history.kind == HistoryKind.Runs) { onSelectKind(HistoryKind.Runs) }
            FilterChip("Mutation · ${history.checks.size}", history.kind == HistoryKind.Mutation) { onSelectKind(HistoryKind.Mutation) }
        }
        val warning = history.warning
        if (warning != null) {
            Text(warning, color = ConductorChromeTokens.warn, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        // Fixed-height body; the checks column scrolls inside it while the
        // chart stays put.
        Box(Modifier.fillMaxWidth().height(420.dp), Alignment.TopStart) {
            when {
                // While loading, the body stays blank and the summary line shows "Loading…".
                history.loading -> {}
                // asReversed shows the stored oldest-first log newest first without building a new
                // list.
                history.kind == HistoryKind.Runs -> RunTable(history.runs.asReversed(), onRunCoverage)
                history.checks.isEmpty() -> Text(
                    "Run Mutation from the Run menu; every check is kept here.",
                    color = ConductorChromeTokens.textMuted, fontSize = 12.5.sp,
                )
                else -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    StrengthChart(history.checks)
                    // The table gets the newest-first view while the chart above keeps
                    // oldest-first order.
                    CheckTable(history.checks.asReversed(), onCheckSelect)
                }
            }
        }
    }
}

/**
 * Confirmation for clearing the shown kind's log; the title, body and button
 * wording come from one place so they cannot disagree.
 */
@Composable
private fun ClearConfirmDialog(history: MutationHistory, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val runs = history.kind == HistoryKind.Runs
    // The counts and nouns describe the shown log, which is the one cleared.
    val n = if (runs) history.runs.size else history.checks.size
    // Only exactly one is singular, so zero reads "0 runs".
    val items = "${if (runs) "run" else "strength check"}${if (n == 1) "" else "s"}"
    ConfirmDialog(
        title = if (runs) "Clear the runs of ${history.name}?" else "Clear the checks of ${history.name}?",
        message = "Removes its $n $items from the history${if (runs) ", with their recorded coverage" else ", with their reports"}. " +
            "Other history stays. This can't be undone.",
        affirmativeLabel = "Clear",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
    )
}

/** One-line summary: how many runs passed, or the strength trend over the checks. */
private fun summaryLine(history: MutationHistory): String = when (history.kind) {
    HistoryKind.Runs -> {
        val passed = history.runs.count { it.passed }
        // An empty log reads "No runs yet" rather than "0 of 0 runs passed".
        if (history.runs.isEmpty()) "No runs yet" else "$passed of ${history.runs.size} runs passed"
    }
    HistoryKind.Mutation -> {
        // The trend uses the first and last measured strengths, oldest first, while the count
        // includes unmeasured checks. For strengths [60, null, 80], this reads "Strength 60% → 80%
        // in 3 checks".
        val strengths = history.checks.mapNotNull { it.result?.strength }
        if (history.checks.isEmpty()) {
            "No strength checks yet"
        } else if (strengths.size >= 2) {
            "Strength ${strengths.first()}% → ${strengths.last()}% in ${history.checks.size} checks"
        } else {
            "${history.checks.size} strength check${if (history.checks.size == 1) "" else "s"}"
        }
    }
}

// ── Filter chips + column headers ──────────────────────────────────

/** An outlined-pill filter chip; the active one tints to the indigo accent. */
@Composable
private fun FilterChip(label: String, active: Boolean, onClick: () -> Unit) {
    val color = if (active) ConductorChromeTokens.text else ConductorChromeTokens.textMuted
    Text(
        label,
        color = color,
        fontSize = 12.sp,
        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier
            .clip(ConductorChromeTokens.chipShape())
            .background(if (active) ConductorChromeTokens.indigo.copy(alpha = 0.16f) else ConductorChromeTokens.bg2)
            .border(
                1.dp,
                if (active) ConductorChromeTokens.indigo.copy(alpha = 0.6f) else ConductorChromeTokens.border,
                ConductorChromeTokens.chipShape(),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 4.dp),
    )
}

/** A small uppercase, dim, bold column header at a fixed width. */
@Composable
private fun ColumnHeader(text: String, width: Dp) {
    Text(
        text.uppercase(), color = ConductorChromeTokens.textDim, fontSize = 10.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.width(width),
    )
}

// ── Mutation section: strength trend chart + per-check table ───────

@Composable
private fun CheckTable(checks: List<HistoryEntry>, onCheckSelect: (HistoryEntry) -> Unit) {
    Column {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
            ColumnHeader("Check", 130.dp)
            ColumnHeader("Strength", 90.dp)
            ColumnHeader("✓ / ✗", 80.dp)
            ColumnHeader("Change", 70.dp)
            // The device cell takes the rest of the row.
            Text("DEVICE", color = ConductorChromeTokens.textDim, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
        }
        HDivider()
        // The rows scroll below the fixed header.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // Δ compares against the NEXT OLDER measured check.
            checks.forEachIndexed { pos, entry ->
                val older = checks.drop(pos + 1).firstNotNullOfOrNull { c -> c.result?.strength }
                CheckRow(entry, older, onCheckSelect)
                HDivider()
            }
        }
    }
}

@Composable
private fun CheckRow(entry: HistoryEntry, olderStrength: Int?, onCheckSelect: (HistoryEntry) -> Unit) {
    val strength = entry.result?.strength
    Row(
        Modifier.fillMaxWidth().clickable(onClick = { onCheckSelect(entry) }).padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            formatDateTime(entry.timestamp), color = ConductorChromeTokens.text, fontSize = 12.sp,
            modifier = Modifier.width(130.dp),
        )
        val check = entry.result
        Box(Modifier.width(90.dp)) {
            when (entry.status) {
                // A failed check shows the pill even if it carries a strength.
                EntryStatus.Failed -> Pill("Failed", PillTone.Fail)
                else -> Text(
                    strength?.let { "$it%" } ?: "n/a",
                    color = resultColor(entry),
                    fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Text(
            // No result → a dash instead of counts.
            check?.let { "${it.killed} / ${it.survived}" } ?: "–",
            color = ConductorChromeTokens.textMuted, fontSize = 12.sp, modifier = Modifier.width(80.dp),
        )
        // Strengthened ▲ / weakened ▼ against the next older measured check.
        Text(
            deltaLabel(strength, olderStrength), color = ConductorChromeTokens.textMuted, fontSize = 12.sp,
            modifier = Modifier.width(70.dp),
        )
        // Devices, with a "Stopped" pill for stopped checks.
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With fill = false the names shrink only when space runs out, so the Stopped pill
            // stays visible.
            Text(
                joinDeviceNames(entry) ?: entry.deviceLabel,
                color = ConductorChromeTokens.textMuted, fontSize = 11.5.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f, fill = false),
            )
            if (entry.status == EntryStatus.Stopped) Pill("Stopped", PillTone.Warn)
        }
    }
}

/** A history row's strength color: green with no survivors, amber with some, muted when unmeasured. */
@Composable
private fun resultColor(entry: HistoryEntry) = when {
    // A result with no strength counts as unmeasured. Zero survivors is judged only once a
    // strength exists.
    entry.result?.strength == null -> ConductorChromeTokens.textMuted
    entry.result?.survived == 0 -> ConductorChromeTokens.pass
    else -> ConductorChromeTokens.warn
}

/** "▲n" when [current] is above [previous], "▼n" when below, empty when equal or unknown. */
fun deltaLabel(current: Int?, previous: Int?): String =
    if (current != null && previous != null && current != previous) {
        // The number is always the positive gap; the arrow carries the direction.
        if (current > previous) "▲${current - previous}" else "▼${previous - current}"
    } else {
        ""
    }

/**
 * The per-device results joined with " · ", each as "label strength%", or
 * null when the entry has no devices. Where device names repeat, a device's
 * details stand in for its name.
 */
fun joinDeviceNames(entry: HistoryEntry): String? {
    val devices = entry.devices.takeIf { it.isNotEmpty() } ?: return null
    // If any name repeats, every device is labelled by its details, not only the repeated ones.
    // For ["Pixel", "Pixel", "Tab"] there are 2 distinct names for 3 devices. A device with no
    // details falls back to its name.
    val duplicated = devices.map { it.name }.distinct().size < devices.size
    return devices.joinToString(" · ") { device ->
        val label = if (duplicated) device.details.joinToString(", ").ifEmpty { device.name } else device.name
        "$label ${device.result?.strength?.let { "$it%" } ?: "n/a"}"
    }
}

/**
 * The strength-over-time chart (oldest left → newest right, y = strength%).
 * Three faint horizontal guides at 0/50/100 give it a scale.
 */
@Composable
private fun StrengthChart(checks: List<HistoryEntry>) {
    val indigo = ConductorChromeTokens.indigo
    val border = ConductorChromeTokens.border
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Canvas(Modifier.fillMaxWidth().height(120.dp)) {
            val w = size.width
            val h = size.height
            // The guides lie at the top, middle and bottom, which are 100%, 50% and 0%.
            listOf(0f, 0.5f, 1f).forEach { frac ->
                drawLine(border, Offset(0f, h * frac), Offset(w, h * frac))
            }
            // x-position by CHECK POSITION, not by timestamp: checks moments
            // apart must not stack at the same x.
            val step = if (checks.size > 1) w / (checks.size - 1) else 0f
            // Checks without a strength keep their slot but draw no point, so the line joins the
            // measured points on either side of a gap.
            val pts = checks.mapIndexedNotNull { i, c ->
                val p = c.result?.strength ?: return@mapIndexedNotNull null
                // A lone check sits in the middle rather than at the left edge.
                val x = if (checks.size > 1) i * step else w / 2
                // The y axis is inverted so 100% is at the top. With h = 120 px, a strength of 75
                // gives y = 30.
                Offset(x, h * (1f - p / 100f))
            }
            // A path needs two points; a single measured check shows only its dot.
            if (pts.size > 1) {
                val path = Path().apply {
                    pts.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
                }
                drawPath(path, indigo, style = Stroke(width = 2.dp.toPx()))
            }
            pts.forEach { drawCircle(indigo, 3.dp.toPx(), it) }
        }
        // First + last dated endpoints anchor the time axis.
        Row {
            // This needs a non-empty list; the caller draws the chart only when checks is not
            // empty.
            Text(formatShortDate(checks.first().timestamp), color = ConductorChromeTokens.textFaint, fontSize = 10.5.sp)
            Box(Modifier.weight(1f))
            Text(formatShortDate(checks.last().timestamp), color = ConductorChromeTokens.textFaint, fontSize = 10.5.sp)
        }
    }
}

/**
 * MMM follows the default locale. DateTimeFormatter is immutable, so these can be shared.
 */
private val runFormatter = DateTimeFormatter.ofPattern("MMM d, HH:mm")
private val runShortFormatter = DateTimeFormatter.ofPattern("MMM d")
/**
 * The zone is read again on every call, so a change to the system default shows up in later
 * formatting.
 */
private val systemZone: ZoneId get() = ZoneId.systemDefault()

/** A history row's formatted check time, in the system default zone. */
fun formatDateTime(epochMillis: Long): String =
    runFormatter.format(Instant.ofEpochMilli(epochMillis).atZone(systemZone))

private fun formatShortDate(epochMillis: Long): String =
    runShortFormatter.format(Instant.ofEpochMilli(epochMillis).atZone(systemZone))
