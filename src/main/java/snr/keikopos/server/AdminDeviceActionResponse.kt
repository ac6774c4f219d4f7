/*
 * Serializable reply holding a message, device and terminal IDs, and an integer count.
 */
package snr.keikopos.server

import kotlinx.serialization.Serializable

@Serializable
internal data class AdminDeviceActionResponse(
    val message: String,
    val deviceId: String,
    val terminalId: String,
    val activeCount: Int
)
