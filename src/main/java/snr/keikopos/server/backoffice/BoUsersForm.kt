/*
 * Serializable back-office user form; id, password and level default to null when omitted from
 * input.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoUsersForm(
    val email: String,
    val id: String? = null,
    val userId: String,
    val userName: String,
    val password: String? = null,
    val level: String? = null,
)
