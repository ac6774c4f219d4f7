/*
 * Serializable row holding an id, level, nullable permissions and an integer deletion flag
 * defaulting to 0.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoAksesBaris(
    val id: String,
    val level: String,
    val permissions: String?,
    val isDeleted: Int = 0
)
