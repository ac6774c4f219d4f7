/*
 * Holds one back-office device record as a kotlinx-serializable value with integer authorization
 * and deletion flags.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Decoding may omit isDeleted because it defaults to 0, but the non-null fields must be present.
 */
@Serializable
data class BoDeviceItem(
    val id: String,
    val deviceId: String,
    val terminalId: String,
    val deviceName: String?,
    val hardwareId: String?,
    val isAuthorized: Int,
    val isDeleted: Int = 0
)
