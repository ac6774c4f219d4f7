/*
 * Holds a device's identifiers, optional name and hardware ID, and an integer authorization flag
 * alongside an email, for kotlinx serialization.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out when decoding; id, deviceName and hardwareId then become
 * null, and isAuthorized becomes 0.
 */
@Serializable
data class BoDeviceForm(
    val email:  String,
    val id: String? = null,
    val deviceId: String,
    val terminalId: String,
    val deviceName: String? = null,
    val hardwareId: String? = null,
    val isAuthorized: Int = 0,

)
