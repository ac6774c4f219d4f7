/*
 * Wraps one page of BoPenggajianGajiRow items with status and paging counts.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Because items has a default, input lacking it still decodes.
 */
@Serializable
data class BoPenggajianGajiListResponse(
    val success: Boolean,
    val message: String,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val items: List<BoPenggajianGajiRow> = emptyList(),
)
