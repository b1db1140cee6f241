/*
 * Shared building blocks for the mutation screens and the Run Mutation form built from them.
 * ModalDialog draws a dimmed scrim with a centred card holding a title row, the caller's content
 * and a footer bar; both the form below and other dialogs reuse it. SectionLabel, TitledRow and
 * segmentedTabs are small layout helpers over text and Chip. The plain functions turn platforms,
 * executions and mutants into display strings. MutationPanel keeps its choices in one
 * ReportFormState remembered per settings, and Start reads that state to build the PlannedRun and
 * LaunchRequest passed to startRun.
 */
package app.ui.mutation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.uiId
import java.io.File

/** An in-window modal: a scrim that closes it on tap, and a card with header, content and footer. */
@Composable
fun ModalDialog(
    title: String,
    subtitle: String?,
    maxContentWidth: Dp = 640.dp,
    onClose: () -> Unit,
    closeBar: @Composable () -> Unit = {},
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Keyed on onClose so a new callback gets a new handler; pointerInput below is keyed on
    // onClose too, so its gesture handling restarts with the new handler.
    val scrimTap = remember(onClose) { TapActionHandler(onClose) }
    // Taps on the card itself end here, so only the scrim closes the dialog.
    val cardTap = remember { TapActionHandler {} }
    // The 55% black scrim covers the whole window and centres the card.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).pointerInput(onClose, scrimTap),
        contentAlignment = Alignment.Center,
    ) {
        // The caller's modifier comes first, so its tag covers the whole card. The outer 16dp
        // padding sits outside the clip and acts as a margin, while the 18dp after the border is
        // inner padding. On a wide window with the default 640dp, the card fills 640dp and its
        // visible background is 608dp wide.
        Column(
            modifier.widthIn(max = maxContentWidth).fillMaxWidth().padding(16.dp)
                .clip(RoundedCornerShape(10.dp)).background(ConductorChromeTokens.bg1)
                .border(1.dp, ConductorChromeTokens.border, RoundedCornerShape(10.dp))
                .pointerInput(Unit, cardTap).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.Top) {
                // Weight lets the title column take the spare width, leaving the close icon at the
                // trailing edge.
                Column(Modifier.weight(1f)) {
                    Text(title, color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    subtitle?.let { Text(it, color = ConductorChromeTokens.textMuted, fontSize = 12.sp) }
                }
                // This icon is a third way to close, besides a scrim tap and whatever closeBar
                // offers, and it calls the same onClose.
                Box(Modifier.clip(RoundedCornerShape(3.dp)).clickable(onClick = onClose).padding(4.dp)) {
                    CloseIconComposables.INSTANCE.closeIconLambda.invoke(currentComposer, 0)
                }
            }
            // closeBar follows content as the card's footer; its default is empty, so dialogs
            // without one end with their content.
            content()
            closeBar()
        }
    }
}

@Composable
fun SectionLabel(text: String) {
    Text(text.uppercase(), color = ConductorChromeTokens.textFaint, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun TitledRow(title: String, content: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel(title)
        content()
    }
}

/**
 * Exactly one chip is marked, the one whose index equals selectedIndex; an index outside the
 * labels marks none.
 */
@Composable
fun segmentedTabs(labels: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit, modifier: Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        labels.forEachIndexed { i, label -> Chip(label, i == selectedIndex, onClick = { onSelect(i) }) }
    }
}

/**
 * Every platform other than IOS is labelled Android.
 */
fun platformLabel(platform: DevicePlatform): String = if (platform == DevicePlatform.IOS) "iOS" else "Android"

/**
 * A recorded error always wins. Without one, an unapplied break reads "the app couldn't apply the
 * break", and an applied one reads "the changed screen wasn't reached".
 */
fun inconclusiveReason(execution: Execution): String =
    execution.error ?: if (!execution.applied) "the app couldn't apply the break" else "the changed screen wasn't reached"

object MutantFormatter {
    /**
     * Only the file name of the path is kept, so "flows/login.yaml" with a site labelled `ok on
     * Home` gives "login.yaml › ok on Home".
     */
    fun format(mutant: Mutant, path: String): String = "${File(path).name} › ${mutant.site.label}"
}

/** The Run Mutation form over [ReportFormState]; the items are the kinds of break. */
@Composable
fun MutationPanel(
    settings: MutationSettings,
    devices: List<ConnectedDevice>,
    device: ConnectedDevice?,
    limit: Long,
    startRun: (PlannedRun, LaunchRequest) -> Unit,
    stop: () -> Unit,
) {
    val kinds = BreakKind.entries
    // Break kinds are tracked by index into BreakKind.entries, so reordering that enum changes
    // which kinds the saved indices mean. New settings reset the whole form.
    val state = remember(settings) { ReportFormState(settings.capture, device, kinds.size) }
    // State is read when Start is clicked, so the run uses the choices made up to then.
    val start = {
        val chosen = kinds.filterIndexed { i, _ -> i in state.selectedIndices }
        startRun(state.buildRunConfig(devices), LaunchRequest(state.buildSettings(), state.getReportOptions(), chosen))
    }
    // limit is in milliseconds: 4500 shows as "4.5s", and zero or less means there is no earlier
    // run.
    val last = if (limit > 0) "Its last run took ${limit / 1000.0}s per device." else "This flow has no run yet."
    // stop serves as onClose, so a scrim tap, the close icon and Cancel all call it.
    ModalDialog("Run Mutation · ${settings.name}", last, 640.dp, stop, {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f))
            GhostActionButton("Cancel", onClick = stop)
            // Start is enabled only while the form state reports it ready for these devices.
            PrimaryActionButton("Start", Modifier.uiId("mutation.form.start"), state.isReadyToRun(devices), onClick = start)
        }
    }, Modifier.uiId("mutation.form")) {
        SectionLabel("Devices")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            devices.forEach { d ->
                Chip("${d.name} · ${platformLabel(d.platform)}", d.serial in state.selectedSerials) { state.toggleSerial(d.serial) }
            }
        }
        // One launch row per distinct platform, so two Android devices share a single Android
        // setting.
        devices.map { it.platform }.distinct().forEach { platform ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${platformLabel(platform)} launch", Modifier.width(110.dp), color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
                LaunchOptions.entries.forEach { option ->
                    Chip(option.label, state.getPlatformConfig(platform) == option) { state.setPlatformConfig(platform, option) }
                }
            }
        }
        SectionLabel("Breaks")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Chip("All", state.isAllSelected()) { state.toggleAll() }
            kinds.forEachIndexed { i, kind -> Chip(kind.description, i in state.selectedIndices) { state.toggleIndex(i) } }
        }
        SectionLabel("Screenshot size")
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Sizes are kept as raw text in the state, so a field can hold partial input while the
            // user types.
            SizeField(state.widthText, "mutation.form.width") { state.widthText = it }
            Text("×", color = ConductorChromeTokens.textMuted)
            SizeField(state.heightText, "mutation.form.height") { state.heightText = it }
        }
        SectionLabel("Options")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each toggle assigns a fresh copy of the capture settings with one flag flipped;
            // FIRST drives isFirstFlag and SECOND drives isSecondFlag.
            Chip(LaunchFlags.LaunchFlag.FIRST.label, state.settings.isFirstFlag) {
                state.settings = state.settings.copy(isFirstFlag = !state.settings.isFirstFlag)
            }
            Chip(LaunchFlags.LaunchFlag.SECOND.label, state.settings.isSecondFlag) {
                state.settings = state.settings.copy(isSecondFlag = !state.settings.isSecondFlag)
            }
        }
    }
}

@Composable
private fun SizeField(text: String, id: String, onChange: (String) -> Unit) {
    // The field is single-line and 70dp wide, enough for a few digits.
    BasicTextField(
        text,
        onChange,
        Modifier.uiId(id).width(70.dp).border(1.dp, ConductorChromeTokens.border, RoundedCornerShape(4.dp))
            .padding(horizontal = 8.dp, vertical = 5.dp),
        textStyle = TextStyle(color = ConductorChromeTokens.text, fontSize = 12.5.sp),
        singleLine = true,
        cursorBrush = SolidColor(ConductorChromeTokens.text),
    )
}
