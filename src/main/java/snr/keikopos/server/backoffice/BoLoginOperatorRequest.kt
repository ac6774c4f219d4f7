/*
 * Serializable holder of email, user name and password; userId may be omitted, defaulting to null.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoLoginOperatorRequest(
    val email: String,
    val userName: String,
    val password: String,
    val userId: String? = null
)
