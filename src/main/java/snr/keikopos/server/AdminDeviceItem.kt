/*
 * Serializable entry for one device, holding its identifiers, name, an authorization flag and a
 * free-form status string.
 */
package snr.keikopos.server

import kotlinx.serialization.Serializable

@Serializable
internal data class AdminDeviceItem(
    val deviceId: String,
    val terminalId: String,
    val hardwareId: String,
    val deviceName: String,
    val isAuthorized: Boolean,
    val status: String
)
