/*
 * Builds a temporary copy of the sample workspace and wires the device bridge, run action and view
 * model over it in that order, since each takes the one before. check starts a run the way the
 * form does and blocks until the report ends. The Compose helpers show the app over the same
 * objects and wait on conditions.
 */
package app.ui.mutation

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import app.ui.mutation.MutationReport.MutationStatus
import ge.devtool.app.App
import ge.devtool.device.DeviceBridge
import java.io.File
import java.nio.file.Files

/** A copy of the sample workspace, and the program over it as main joins it. */
class TestWorkspace(stepDelayMs: Long = 0) {
    /**
     * Only top-level files are copied, and mutation-ignore.json is left out.
     */
    val dir: File = Files.createTempDirectory("workspace").toFile().also { dir ->
        File("stubs/workspace").listFiles { f -> f.isFile && f.name != "mutation-ignore.json" }!!.forEach { it.copyTo(File(dir, it.name)) }
    }
    val bridge = DeviceBridge(dir, stepDelayMs)
    val devices = bridge.devices()
    val action = RunAction(dir, bridge)
    /**
     * The view model takes the first device, so devices.json must list at least one.
     */
    val vm = CoverageViewModel(action, devices.first())

    /**
     * Writes one step per line, ending with a newline.
     */
    fun flow(name: String, vararg steps: String) = File(dir, name).writeText(steps.joinToString("\n", postfix = "\n"))

    /** Runs a check of [flowId] on the first [devices], as the form's Start does. */
    fun check(flowId: String, devices: Int = 1, kinds: List<BreakKind> = BreakKind.entries): MutationReport {
        // The same 360×640 settings with the first flag set are passed both to the run settings
        // and to the launch request.
        action.startRun(MutationSettings(flowId, action.flowTitle(flowId), CaptureSettings(360, 640, true, false)),
            PlannedRun(this.devices.take(devices), emptyMap()),
            LaunchRequest(CaptureSettings(360, 640, true, false), setOf(LaunchFlags.LaunchFlag.FIRST), kinds))
        return awaitEnd()
    }

    fun awaitEnd(): MutationReport {
        // Polls every 20 ms for up to 20 seconds. FINISHED, STOPPED or FAILED count as the end;
        // otherwise it throws.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            action.report().value?.takeIf { it.status in listOf(MutationStatus.FINISHED, MutationStatus.STOPPED, MutationStatus.FAILED) }
                ?.let { return it }
            Thread.sleep(20)
        }
        error("the check did not end")
    }
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.showApp(ws: TestWorkspace) = setContent { App(ws.action, ws.vm, ws.devices, "workspace") }

/**
 * Uses the same 20-second limit as awaitEnd.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.await(condition: () -> Boolean) = waitUntil(timeoutMillis = 20_000, condition = condition)
