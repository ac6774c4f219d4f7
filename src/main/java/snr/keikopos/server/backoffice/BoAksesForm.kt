/*
 * Serializable form requiring email and level; id and permissions are optional, defaulting to
 * null.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoAksesForm(
    val email: String,
    val id: String? = null,
    val level: String,
    val permissions: String? = null,
)
