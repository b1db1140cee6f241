/*
 * Holds the editable Compose state of a capture report form: size text fields, chosen device
 * serials, per-platform launch options and selected item indices. Each toggle or setter assigns a
 * new set or map rather than mutating one, so Compose sees the change. isReadyToRun and
 * buildSettings only read these fields, to check the form and to produce the final settings.
 */
package app.ui.mutation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform

class ReportFormState(
    initialSettings: CaptureSettings,
    device: ConnectedDevice?,
    private val totalItems: Int,
) {
    var settings by mutableStateOf(initialSettings)
    var widthText by mutableStateOf(initialSettings.width.toString())
    var heightText by mutableStateOf(initialSettings.height.toString())
    var selectedSerials by mutableStateOf(listOfNotNull(device?.serial))
    var platformConfigs by mutableStateOf<Map<DevicePlatform, LaunchOptions>>(emptyMap())
    /**
     * Starts with every index selected; a totalItems of 3 gives {0, 1, 2}, and 0 gives an empty
     * set.
     */
    var selectedIndices by mutableStateOf((0 until totalItems).toSet())

    fun isAllSelected(): Boolean = selectedIndices.size == totalItems

    fun toggleIndex(index: Int) {
        selectedIndices = if (index in selectedIndices) selectedIndices - index else selectedIndices + index
    }

    fun toggleAll() {
        // Clears everything only when all are selected; with some or none selected, it selects
        // all.
        selectedIndices = if (isAllSelected()) emptySet() else (0 until totalItems).toSet()
    }

    fun toggleSerial(serial: String) {
        selectedSerials = if (serial in selectedSerials) selectedSerials - serial else selectedSerials + serial
    }

    /**
     * A platform that was never set falls back to LaunchOptions.DEFAULT.
     */
    fun getPlatformConfig(platform: DevicePlatform): LaunchOptions = platformConfigs[platform] ?: LaunchOptions.DEFAULT

    fun setPlatformConfig(
        platform: DevicePlatform,
        options: LaunchOptions,
    ) {
        // Replaces any earlier options for that platform.
        platformConfigs = platformConfigs + (platform to options)
    }

    fun buildRunConfig(devices: List<ConnectedDevice>): PlannedRun {
        // Keeps the order of selectedSerials and drops any serial with no matching device in the
        // given list.
        val chosen = selectedSerials.mapNotNull { serial -> devices.firstOrNull { it.serial == serial } }
        return PlannedRun.from(chosen, platformConfigs)
    }

    /**
     * True only when at least one selected serial matches a given device, an item is selected,
     * both sizes parse as positive and at least one report flag is set.
     */
    fun isReadyToRun(devices: List<ConnectedDevice>): Boolean =
        buildRunConfig(devices).devices.isNotEmpty() &&
            selectedIndices.isNotEmpty() &&
            parseWidth() != null &&
            parseHeight() != null &&
            getReportOptions().isNotEmpty()

    fun parseWidth(): Int? = widthText.toIntOrNull()?.takeIf { it > 0 }

    /**
     * Non-numeric, zero or negative height gives null, as for width.
     */
    fun parseHeight(): Int? = heightText.toIntOrNull()?.takeIf { it > 0 }

    fun getReportOptions(): Set<LaunchFlags.LaunchFlag> =
        buildSet {
            if (settings.isFirstFlag) add(LaunchFlags.LaunchFlag.FIRST)
            if (settings.isSecondFlag) add(LaunchFlags.LaunchFlag.SECOND)
        }

    /**
     * Invalid size text keeps the current settings value instead of failing; a widthText of "abc"
     * leaves width unchanged.
     */
    fun buildSettings(): CaptureSettings =
        settings.copy(
            width = parseWidth() ?: settings.width,
            height = parseHeight() ?: settings.height,
        )
}
