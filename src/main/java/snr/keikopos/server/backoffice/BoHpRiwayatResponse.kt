/*
 * Serializable paged reply pairing items with total, page and pageSize; no field has a default, so
 * decoding requires all six.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoHpRiwayatResponse(
    val success : Boolean,
    val message : String,
    val total   : Int,
    val page    : Int,
    val pageSize: Int,
    val items   : List<BoHpRiwayatRow>,
)
