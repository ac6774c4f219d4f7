/*
 * Serializable request body with a required email and a phone that decodes to null when omitted.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoResetPasswordRequestRequest(
    val email: String,
    val phone: String? = null
)
