/*
 * Renders a scrollable live view of a mutation session from a MutationReport. ProgressScreen
 * groups the report's slots by platform and passes each group to PlatformSection. PlatformSection
 * sums hits and break counts into a header, a thin progress bar, one DeviceRow per slot and, when
 * every hit so far is unresolved, a warning. DeviceRow lays out a fixed 220 dp title column, a
 * weighted target column and a fixed 260 dp FlowRow of result squares. Nothing is held in state,
 * so each recomposition recomputes everything from the report.
 */
package app.ui.mutation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.uiId

/**
 * Live progress for a mutation session: one row per device, showing what it tests, where
 * the break landed and its results so far. Each result is a square in a `FlowRow`.
 */
@Composable
fun ProgressScreen(
    report: MutationReport,
    modifier: Modifier = Modifier,
) {
    // rememberScrollState keeps the scroll offset across recompositions, so new results arriving
    // do not jump the view back to the top.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Grouped by platform, in first-seen order.
        val byPlatform = LinkedHashMap<DevicePlatform, MutableList<BreakSlot>>()
        // For example, slots from Android, iOS and then Android give an Android section with two
        // devices, followed by an iOS section with one.
        for (slot in report.slots()) {
            byPlatform.getOrPut(slot.platform()) { mutableListOf() }.add(slot)
        }
        for ((platform, slots) in byPlatform) {
            // Each section receives only its own platform's slots, so its counts, ratio and bar
            // never mix platforms.
            PlatformSection(platform = platform, slots = slots)
        }

        // The legend is a single line that ellipsizes on narrow widths rather than wrapping.
        Text(
            text = "Each square is one break: green caught, red survived, grey inconclusive.",
            color = ConductorChromeTokens.textMuted,
            fontSize = 11.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * One platform's devices under a single header, with outcome counts and an aggregate
 * progress bar.
 */
@Composable
private fun PlatformSection(platform: DevicePlatform, slots: List<BreakSlot>) {
    // hits flattens every device's results, and total sums each device's planned breaks. For
    // example, slots with breakCount 4 and 6 and with 3 and 2 hits give the header "5 / 10" and a
    // bar fraction of 0.5.
    val hits = slots.flatMap { it.hits() }
    val total = slots.sumOf { it.breakCount() }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .border(1.dp, ConductorChromeTokens.border, RoundedCornerShape(6.dp))
            .then(
                if (platform == DevicePlatform.IOS) {
                    // Only DevicePlatform.IOS gets the iOS tag; every other platform value is
                    // tagged as Android.
                    Modifier.uiId("mutation.progress.platform:iOS")
                } else {
                    Modifier.uiId("mutation.progress.platform:Android")
                },
            ),
    ) {
        // Platform header — name, device count, outcome counts and progress across its devices.
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(ConductorChromeTokens.bg2)
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = platformLabel(platform),
                color = ConductorChromeTokens.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // weight(1f) lets the device count absorb the spare width, which pushes the counts and
            // the ratio to the right edge.
            Text(
                text = if (slots.size == 1) "1 device" else "${slots.size} devices",
                modifier = Modifier.weight(1f),
                color = ConductorChromeTokens.textMuted,
                fontSize = 11.5.sp,
                maxLines = 1,
            )
            // Each label counts hits with one outcome, using the same colour token that
            // outcomeColor gives its squares.
            CountLabel("\u2713", hits.count { it.outcome == BreakOutcome.Caught }, ConductorChromeTokens.pass)
            CountLabel("\u2717", hits.count { it.outcome == BreakOutcome.Survived }, ConductorChromeTokens.fail)
            CountLabel("?", hits.count { it.outcome == BreakOutcome.Inconclusive }, ConductorChromeTokens.textMuted)
            // With a total of zero the header shows "Baseline" instead of a ratio such as "0 / 0".
            Text(
                text = if (total > 0) "${hits.size} / $total" else "Baseline",
                color = ConductorChromeTokens.textMuted,
                fontSize = 11.5.sp,
                fontFamily = AppFonts.mono,
                maxLines = 1,
            )
        }

        // Aggregate progress across this platform's devices.
        val fraction = if (total > 0) (hits.size.toFloat() / total).coerceAtMost(1f) else 0f
        // The fraction above is capped at 1, so 12 hits against 10 planned breaks give 1.2, which
        // is clamped to a full bar rather than overflowing. A zero total yields 0.
        Box(
            modifier = Modifier.fillMaxWidth().height(3.dp).background(ConductorChromeTokens.bg3),
        ) {
            // The fill is drawn only for a positive fraction, and fillMaxWidth(fraction) scales
            // its width to the share of breaks done.
            if (fraction > 0f) {
                Box(
                    modifier = Modifier.fillMaxHeight().fillMaxWidth(fraction)
                        .background(ConductorChromeTokens.indigo),
                )
            }
        }

        // A divider goes between rows only, never above the first device.
        slots.forEachIndexed { index, slot ->
            if (index > 0) HDivider()
            DeviceRow(slot)
        }

        // When every result so far is unresolved, warn that the app may not be applying the breaks.
        if (hits.isNotEmpty() && hits.all { it.isUnresolved() }) {
            // The isNotEmpty check above matters because all() on an empty list is true, so a
            // platform with no results yet would otherwise warn. The wording then depends on
            // whether every device reports isDone.
            val message = if (slots.all { it.isDone() }) {
                "The app applied none of its breaks, so this platform stopped: " +
                    "its screens may be a kind the library can't change."
            } else {
                "The app didn't apply any break yet: its screens may be a kind the library can't change."
            }
            // A faint tint of the warn colour sets the message apart, and the text is limited to
            // two lines.
            Text(
                text = message,
                color = ConductorChromeTokens.warn,
                fontSize = 11.5.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth()
                    .background(ConductorChromeTokens.warn.copy(alpha = 0.08f))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}

/**
 * One device's row: a fixed-width title column, where the break landed, and its result
 * squares in a fixed-width column.
 */
@Composable
private fun DeviceRow(slot: BreakSlot) {
    // Two fixed-width outer columns with a weighted middle keep the columns aligned from one
    // device row to the next.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Title column: marker dot, then the title with the expected location beneath it.
        Row(
            modifier = Modifier.width(NameColumnWidth),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The dot is indigo while the slot has a target and faint otherwise, matching the
            // Done/Waiting state shown in the middle column.
            Box(
                modifier = Modifier.size(6.dp).clip(CircleShape)
                    .background(
                        if (slot.target() != null) ConductorChromeTokens.indigo
                        else ConductorChromeTokens.textFaint,
                    ),
            )
            // The expected location is shown only when it differs from the title.
            val location = slot.expected()
            // weight(1f) gives the text the width left after the dot inside the 220 dp column, so
            // long titles ellipsize there.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = slot.title(),
                    color = ConductorChromeTokens.text,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // This is plain string equality, so an expected location identical to the title is
                // not shown twice.
                if (location != slot.title()) {
                    Text(
                        text = location,
                        color = ConductorChromeTokens.textFaint,
                        fontSize = 10.sp,
                        fontFamily = AppFonts.mono,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        // Where the break landed; without a target, whether the device is done or still waiting.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A null target means no break is currently placed on this device; isDone then decides
            // between "Done" and "Waiting".
            val target = slot.target()
            if (target == null) {
                Text(
                    text = if (slot.isDone()) "Done" else "Waiting",
                    color = ConductorChromeTokens.textFaint,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            } else {
                // The target's label goes in an indigo pill, and its optional detail follows on
                // one ellipsized line.
                Pill(label = target.label, tone = PillTone.Indigo)
                // Optional detail beside the target label, kept to one line.
                target.detail?.let { detail ->
                    Text(
                        text = detail,
                        color = ConductorChromeTokens.text,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        // Results so far, one square per result.
        FlowRow(
            modifier = Modifier.width(ChipsWidth),
            horizontalArrangement = Arrangement.spacedBy(3.dp, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // At 10 dp per square with 3 dp gaps, a 260 dp row holds 20 squares (200 + 57 = 257
            // dp) before wrapping. Squares are packed toward the right edge.
            ResultSquares(slot)
        }
    }
}

/**
 * Declared on FlowRowScope so it can only be called inside a FlowRow. It emits one 10 dp rounded
 * square per hit, in the order hits() returns them.
 */
@Composable
private fun FlowRowScope.ResultSquares(slot: BreakSlot) {
    for (hit in slot.hits()) {
        Box(
            modifier = Modifier.size(10.dp).clip(RoundedCornerShape(2.dp))
                .background(outcomeColor(hit.outcome)),
        )
    }
}

/**
 * Joins the symbol and the count with a space, for example "✓ 3". The mono font keeps the width of
 * the digits steady as counts change.
 */
@Composable
private fun CountLabel(text: String, count: Int, color: Color) {
    Text(
        text = "$text $count",
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = AppFonts.mono,
        maxLines = 1,
    )
}

/** Fixed column widths. */
private val NameColumnWidth = 220.dp
/**
 * Both outer widths are constants so that every device row lines up; the middle column's weight
 * takes whatever width remains.
 */
private val ChipsWidth = 260.dp

/**
 * The when has no else branch, so adding a BreakOutcome value stops this from compiling until it
 * is given a colour.
 */
@Composable
private fun outcomeColor(outcome: BreakOutcome) = when (outcome) {
    BreakOutcome.Caught -> ConductorChromeTokens.pass
    BreakOutcome.Survived -> ConductorChromeTokens.fail
    BreakOutcome.Inconclusive -> ConductorChromeTokens.textMuted
}
