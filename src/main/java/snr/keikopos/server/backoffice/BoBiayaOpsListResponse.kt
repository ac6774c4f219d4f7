/*
 * Serializable reply holding one page of BoBiayaOpsRow items, a success flag, a message and paging
 * counts.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoBiayaOpsListResponse(
    val success: Boolean,
    val message: String,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val items: List<BoBiayaOpsRow>,
)
