package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Perangkat kasir yang terikat ke toko, seperti dikirim dan dibaca perangkat. */
@Serializable
data class BoundedDeviceModel(
    val id: String = "",
    val deviceId: String = "",
    val terminalId: String = "",
    val deviceName: String? = null,
    val hardwareId: String? = null,
    val isAuthorized: Boolean = false,
    val status: Int = 0,
    val lastSeen: Long = 0,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)
