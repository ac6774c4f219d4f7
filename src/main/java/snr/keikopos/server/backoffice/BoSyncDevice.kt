/*
 * Serializable device record linked to a terminal id, with no name and not authorized unless set.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSyncDevice(
    val deviceId: String,
    val terminalId: String,
    val deviceName: String? = null,
    val isAuthorized: Boolean = false,
)
