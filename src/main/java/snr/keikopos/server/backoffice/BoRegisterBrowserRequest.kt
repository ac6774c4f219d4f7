/*
 * Serializable request pairing an email with a browserId; deviceName may be omitted.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoRegisterBrowserRequest(
    val email: String,
    val browserId: String,
    val deviceName: String? = null
)
