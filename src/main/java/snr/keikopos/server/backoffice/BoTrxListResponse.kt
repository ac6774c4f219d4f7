/*
 * Serializable response carrying a success flag, a message, and one page of BoTrxRow items with
 * paging fields.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoTrxListResponse(
    val success: Boolean,
    val message: String,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val items: List<BoTrxRow>,
)
