/*
 * Holds one page of BoPenggajianKasBonRow items, with a success flag, a message and paging counts.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * When a decoded payload has no items field, items defaults to an empty list.
 */
@Serializable
data class BoPenggajianKasBonListResponse(
    val success: Boolean,
    val message: String,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val items: List<BoPenggajianKasBonRow> = emptyList()
)
