// Stand-in for the device bridge (the host tools that list and drive connected Android and iOS
// devices): the connected devices are read from devices.json in the workspace.
package ge.devtool.device

import app.ui.mutation.LaunchOptions
import com.google.gson.Gson
import ge.devtool.app.model.ConnectedDevice
import java.io.File

class DeviceBridge(private val workspace: File, private val stepDelayMs: Long = 150) {
    fun devices(): List<ConnectedDevice> =
        Gson().fromJson(File(workspace, "devices.json").readText(), Array<ConnectedDevice>::class.java).toList()

    /** The device with the app under test (app.json of the workspace) installed and launched. */
    fun open(device: ConnectedDevice, options: LaunchOptions): AppDevice =
        AppDevice(device, File(workspace, "app.json"), stepDelayMs, options)
}
