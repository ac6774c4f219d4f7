/*
 * Serializable operator entry with user id, name and an optional level defaulting to null.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoOperatorItem(
    val userId: String,
    val userName: String,
    val level: String? = null,
)
