/*
 * Serializable payload reporting a device-limit error with maximum and active device counts.
 */
package snr.keikopos.server

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceLimitResponse(
    val error: String,
    val maxDevices: Int,
    val activeCount: Int,
)
