/*
 * Renders a mutation-testing report as one vertically scrolling Compose column. Report splits the
 * data by platform when there is more than one scenario, and hands each part to Scenarios.
 * Scenarios shows one strength row or failure block per run, then the details for each flow.
 * FlowDetails either shows a baseline failure and stops, or shows the flow's strength, its
 * survived breaks as red cards, its inconclusive breaks as single lines, and messages that were
 * shown but never checked as chips. StrengthRow formats the scenario totals and the flow totals
 * the same way.
 */
package app.ui.mutation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens

@Composable
fun Report(
    report: MutationReport,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Each scenario's section is the report returned by forPlatform for that scenario, so the
        // same Scenarios layout serves both branches.
        val scenarios = report.platforms()
        // With zero or one scenario the whole report renders once with no heading; two scenarios
        // give two headings, each followed by its own section.
        if (scenarios.size > 1) {
            // Several scenarios: a heading and its own section for each one.
            for (scenario in scenarios) {
                // The heading is the name followed by the tags joined with commas; an empty tag
                // list still leaves the trailing separator after the name.
                Text(
                    text = "${scenario.name} · ${scenario.tags.joinToString(", ")}",
                    color = ConductorChromeTokens.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Scenarios(report.forPlatform(scenario))
            }
        } else {
            Scenarios(report)
        }
    }
}

@Composable
private fun Scenarios(report: MutationReport) {
    for (run in report.runs) ScenarioDetails(run)

    // The placeholder appears only when there are no flows and no run failed, because a failed run
    // already shows its own error; it falls back to "Nothing was measured." when emptyMessage is
    // null.
    if (report.targets.isEmpty() && report.runs.all { it.failure == null }) {
        Text(
            report.emptyMessage ?: "Nothing was measured.",
            color = ConductorChromeTokens.textMuted,
            fontSize = 12.5.sp,
        )
    }

    // Flow titles show when the report is filtered or has several flows.
    val labelled = report.isFiltered || report.targets.size > 1
    // For example, a single flow in an unfiltered report renders without its title.
    for (flow in report.targets) FlowDetails(flow, labelled)
}

@Composable
private fun ScenarioDetails(run: RunReport) {
    // A failed run shows only its heading and error text; because let is inline, the return leaves
    // ScenarioDetails and skips the strength row.
    run.failure?.let { text ->
        Text(
            "Baseline run failed, nothing measured",
            color = ConductorChromeTokens.fail,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        CodeBlock(text)
        return
    }
    // The label counts the run's units, e.g. "Scenario strength · 12 units".
    StrengthRow(run.strength, "Scenario strength · ${run.units.size} units")
}

@Composable
private fun FlowDetails(flow: CheckTarget, labelled: Boolean) {
    if (labelled) {
        Text(
            flow.name,
            color = ConductorChromeTokens.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    // A failed baseline run shows its error instead of any numbers.
    flow.failure?.let { text ->
        Text(
            "Baseline run failed, nothing measured",
            color = ConductorChromeTokens.fail,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        CodeBlock(text)
        // This return exits FlowDetails entirely, so no summary, break lists or chips follow a
        // baseline failure.
        return
    }

    FlowSummary(flow)

    // Only Survived and Inconclusive breaks are listed one by one; breaks with any other outcome
    // are not listed here.
    val survived = flow.breaks.filter { it.outcome == BreakOutcome.Survived }
    val inconclusive = flow.breaks.filter { it.outcome == BreakOutcome.Inconclusive }

    if (survived.isNotEmpty()) {
        SectionLabel("Survived")
        survived.forEach { BreakCard(it, flow) }
    }

    if (inconclusive.isNotEmpty()) {
        SectionLabel("Inconclusive")
        inconclusive.forEach {
            // The reason text comes from inconclusiveReason, applied to the check's execution.
            BreakLine("?", ConductorChromeTokens.textMuted, it, flow, inconclusiveReason(it.check.execution))
        }
    }

    // Entries without a message are dropped before both the count and the chips, so the two always
    // agree.
    val shown = flow.shown.mapNotNull { it.event.message }
    if (shown.isNotEmpty()) {
        TitledRow(title = "Shown, never checked") { ListCount(shown) }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            shown.forEach { WarningChip(it) }
        }
    }
}

@Composable
private fun FlowSummary(flow: CheckTarget) = StrengthRow(flow.strength, "Flow strength")

@Composable
private fun StrengthRow(strength: StrengthSummary, label: String) {
    val value = strength.percent

    // No percent reads muted; green only when nothing survived.
    val colour = when {
        value == null -> ConductorChromeTokens.textMuted
        // A percent with no survivors reads as pass, e.g. 100% with survived 0; any survivor, e.g.
        // survived 2, turns it to warn.
        strength.survived == 0 -> ConductorChromeTokens.pass
        else -> ConductorChromeTokens.warn
    }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A null percent shows as "n/a" rather than a number.
        Text(
            text = value?.let { "$it%" } ?: "n/a",
            color = colour,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
        )
        Column {
            Text(
                label,
                color = ConductorChromeTokens.text,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // An explicit note wins; otherwise, e.g. caught 8, total 10, survived 2 gives "8 of 10
            // breaks caught · 2 survived".
            val note = strength.note ?: if (strength.survived == 0) "every break failed the flow"
            else "${strength.survived} survived"
            Text(
                text = "${strength.caught} of ${strength.total} breaks caught · $note",
                color = ConductorChromeTokens.textMuted,
                fontSize = 11.5.sp,
            )
        }
    }
}

@Composable
private fun BreakCard(breakResult: BreakResult, flow: CheckTarget) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(ConductorChromeTokens.redBg)
            .border(1.dp, ConductorChromeTokens.redBorder, RoundedCornerShape(6.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        BreakLine(
            mark = "✗",
            colour = ConductorChromeTokens.fail,
            breakResult = breakResult,
            flow = flow,
            reason = breakResult.check.mutation.site.snippet
                .replaceFirstChar { it.lowercase() }
                .let { "$it; flow still passed" },
        )
        // The code block shows which step the event followed and the event's text, on separate
        // lines.
        CodeBlock("after step ${breakResult.event.step}:\n${breakResult.event.text}")
    }
}

@Composable
private fun BreakLine(
    mark: String,
    colour: Color,
    breakResult: BreakResult,
    flow: CheckTarget,
    reason: String,
) {
    val mutant = breakResult.check.mutation
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(mark, color = colour, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(
            text = "${mutant.operator.description} · ${MutantFormatter.format(mutant, flow.path)}",
            color = ConductorChromeTokens.text,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.weight(1f, fill = false),
        )
        Text(
            reason,
            color = ConductorChromeTokens.textMuted,
            fontSize = 11.5.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/** A full-width monospace block on a dark background. */
@Composable
private fun CodeBlock(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(5.dp))
            .background(ConductorChromeTokens.bg0)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        color = ConductorChromeTokens.text,
        fontSize = 11.5.sp,
        fontFamily = AppFonts.mono,
        lineHeight = 17.sp,
    )
}

@Composable
private fun WarningChip(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .widthIn(max = 280.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(ConductorChromeTokens.amberBg)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = ConductorChromeTokens.text,
        fontSize = 11.5.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Composable
private fun ListCount(list: List<*>) {
    // Only the list's size is shown, in muted text beside the section title.
    Text(
        "${list.size}",
        color = ConductorChromeTokens.textMuted,
        fontSize = 11.sp,
    )
}
