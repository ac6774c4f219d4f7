/*
 * Holds one page of BoPihakItem results, with total count and paging fields.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Any missing field decodes to its default, so an empty object means an empty successful first
 * page.
 */
@Serializable
data class BoPihakListResponse(
    val success: Boolean = true,
    val total: Long = 0,
    val page: Int = 1,
    val pageSize: Int = 50,
    val items: List<BoPihakItem> = emptyList()
)
