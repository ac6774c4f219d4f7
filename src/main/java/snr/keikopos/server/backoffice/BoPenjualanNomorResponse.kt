/*
 * Serializable reply where nomor must be present when decoding, while an absent success field
 * decodes as true.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPenjualanNomorResponse(
    val success: Boolean = true,
    val nomor: String,
)
