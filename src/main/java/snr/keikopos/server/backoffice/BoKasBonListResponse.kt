/*
 * Holds one page of BoKasBonItem entries with total, page and pageSize.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Defaults let decoded input leave out success and items.
 */
@Serializable
data class BoKasBonListResponse(
    val success: Boolean = true,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val items: List<BoKasBonItem> = emptyList(),
)
