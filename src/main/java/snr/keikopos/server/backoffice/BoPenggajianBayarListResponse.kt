/*
 * Wraps one page of BoPenggajianBayarRow items with a success flag, message and paging counts.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Because items has a default, kotlinx.serialization can decode this even when items is absent
 * from the input.
 */
@Serializable
data class BoPenggajianBayarListResponse(
    val success: Boolean,
    val message: String,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val items: List<BoPenggajianBayarRow> = emptyList()
)
