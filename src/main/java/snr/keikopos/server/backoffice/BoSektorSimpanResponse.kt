/*
 * Serializable response with a success flag and message; id and nomor default to null, so they can
 * be left out.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSektorSimpanResponse(
    val success: Boolean,
    val message: String,
    val id: String? = null,
    val nomor: String? = null,
)
