/*
 * Serializable response holding one page of BoPenjualanRiwayatRow items with total count and
 * paging fields.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when a field is absent.
 */
@Serializable
data class BoPenjualanRiwayatResponse(
    val success: Boolean = true,
    val total: Int = 0,
    val page: Int = 0,
    val pageSize: Int = 50,
    val items: List<BoPenjualanRiwayatRow> = emptyList(),
)
