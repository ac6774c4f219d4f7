/*
 * Holds one page of BoKasItem results with paging counts, serializable via kotlinx.serialization.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Only total, page and pageSize are required when decoding, because success and items have
 * defaults.
 */
@Serializable
data class BoKasListResponse(
    val success: Boolean = true,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val items: List<BoKasItem> = emptyList()
)
