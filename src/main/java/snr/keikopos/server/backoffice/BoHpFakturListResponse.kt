/*
 * Serializable response carrying a success flag, message and faktur rows; every field has a
 * default, so missing fields still decode.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoHpFakturListResponse(
    val success: Boolean = true,
    val message: String = "",
    val items: List<BoHpFakturRow> = emptyList(),
)
