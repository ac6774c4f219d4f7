/*
 * Serializable request carrying an email and the code submitted for login verification; both
 * fields are required.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoVerifyLoginOtpRequest(
    val email: String,
    val code: String
)
