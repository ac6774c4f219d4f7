/*
 * Carries the email and password sent for login; both default to empty.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String = "",
    val password: String = "",
)
