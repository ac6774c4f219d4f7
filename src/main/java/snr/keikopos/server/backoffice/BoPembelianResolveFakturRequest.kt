/*
 * Serializable request in which every field has a default, so missing keys decode as blank email,
 * lokasi "TK" and no items.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPembelianResolveFakturRequest(
    val email: String = "",
    val lokasi: String = "TK",
    val items: List<BoPembelianFakturItem> = emptyList(),
)
