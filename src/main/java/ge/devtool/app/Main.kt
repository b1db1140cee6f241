/*
 * The desktop entry point. It resolves the workspace folder and asks the DeviceBridge once for the
 * connected devices. It then builds one RunAction and one CoverageViewModel that shares it, and
 * opens a single window. The Run menu lists each flow from the action with three items: the
 * mutation run form, a coverage run of that flow alone, and its mutation history. App collects the
 * action's report and records into Compose state and shows chips and a hint line. The mutation
 * report screen and the coverage screen are layered over the chips and hint line in the same Box.
 */
package ge.devtool.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import app.ui.mutation.Chip
import app.ui.mutation.CoverageScreen
import app.ui.mutation.CoverageViewModel
import app.ui.mutation.HistoryKind
import app.ui.mutation.MutationReportScreen
import app.ui.mutation.RunAction
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.device.DeviceBridge
import java.io.File

/** Starts on the workspace folder given, else the sample one. */
fun main(args: Array<String>) {
    // With no argument, the relative stubs/workspace is used, resolved against the process's
    // working directory.
    val workspace = File(args.firstOrNull() ?: "stubs/workspace").absoluteFile
    val bridge = DeviceBridge(workspace)
    // The device list is read once here. App and the view model both get this same snapshot.
    val devices = bridge.devices()
    val action = RunAction(workspace, bridge)
    // The view model gets the first device, or null when none is connected.
    val vm = CoverageViewModel(action, devices.firstOrNull())
    application {
        Window(::exitApplication, rememberWindowState(width = 1280.dp, height = 900.dp), title = "Devtool · ${workspace.name}") {
            MenuBar {
                Menu("Run") {
                    // The flow list comes from action.flows() whenever the menu is composed.
                    for (flow in action.flows()) {
                        Menu(action.flowTitle(flow)) {
                            Item("Run Mutation") { action.openRun(flow) }
                            Item("Run with coverage") { vm.runUnits(listOf(flow)) }
                            Item("History") { action.openHistory(flow, action.flowTitle(flow), HistoryKind.Mutation) }
                        }
                    }
                    // Coverage opens the cards without starting a run.
                    Item("Coverage", onClick = vm::openCards)
                }
            }
            App(action, vm, devices, workspace.name)
        }
    }
}

@Composable
fun App(action: RunAction, vm: CoverageViewModel, devices: List<ConnectedDevice>, name: String) {
    // The report stays null until a run exists, and no report chip is drawn while it is null.
    val report by action.report().collectAsState()
    val records by action.records.collectAsState()
    Box(Modifier.fillMaxSize().background(ConductorChromeTokens.bg0)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                report?.let { Chip(it, action::showRun) }
                // The coverage chip follows the reported flow, or the first flow when there is no
                // report. It shows the last record in the list for that flow that has coverage.
                val flow = report?.flowId ?: action.flows().firstOrNull()
                records.lastOrNull { it.flowId == flow && it.coverage != null }?.let { Chip(it, onClick = vm::openCards) }
            }
            Text(
                "$name · ${devices.joinToString(", ") { it.name }} · pick a flow from the Run menu.",
                color = ConductorChromeTokens.textMuted,
                fontSize = 13.sp,
            )
        }
        // Both screens come after the Column in the Box, so they are drawn above the chips and
        // hint.
        MutationReportScreen(action, devices, devices.firstOrNull(), action::lastRunMs)
        CoverageScreen(vm, action, name)
    }
}
