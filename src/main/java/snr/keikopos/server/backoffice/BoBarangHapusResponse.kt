/*
 * Serializable reply holding a success flag and a message; a missing message decodes as an empty
 * string.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoBarangHapusResponse(
    val success: Boolean,
    val message: String = "",
)
