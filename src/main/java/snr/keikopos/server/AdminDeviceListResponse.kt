/*
 * Serializable payload wrapping a list of AdminDeviceTenant entries under one tenants field.
 */
package snr.keikopos.server

import kotlinx.serialization.Serializable

@Serializable
internal data class AdminDeviceListResponse(
    val tenants: List<AdminDeviceTenant>,
)
