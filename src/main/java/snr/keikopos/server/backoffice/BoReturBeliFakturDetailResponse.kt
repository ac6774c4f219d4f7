/*
 * Serializable reply pairing one optional header row with its detail items, defaulting to success,
 * no header and no items.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoReturBeliFakturDetailResponse(
    val success: Boolean = true,
    val head: BoReturBeliFakturRow? = null,
    val items: List<BoReturBeliFakturDetailItem> = emptyList()
)
