/*
 * Serializable list reply of BoReturJualFakturRow items; built with defaults, it reports success
 * with an empty list.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoReturJualFakturListResponse(
    val success: Boolean = true,
    val items: List<BoReturJualFakturRow> = emptyList()
)
