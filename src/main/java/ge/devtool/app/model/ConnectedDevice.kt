package ge.devtool.app.model

enum class DevicePlatform { ANDROID, IOS }

/** A device the bridge reports as connected. */
data class ConnectedDevice(
    val serial: String,
    val name: String,
    val platform: DevicePlatform,
    val osVersion: String,
)
