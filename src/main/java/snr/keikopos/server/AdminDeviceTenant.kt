package snr.keikopos.server

import kotlinx.serialization.Serializable

/**
 * Satu tenant dengan semua device miliknya.
 */
@Serializable
internal data class AdminDeviceTenant(
    val email: String,
    val tier: String,
    val activeCount: Int,
    val maxDevices: Int,
    val devices: List<AdminDeviceItem>,
)
