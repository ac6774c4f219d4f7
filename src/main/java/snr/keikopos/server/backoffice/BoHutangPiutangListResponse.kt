/*
 * Serializable response holding a success flag, a message, paging numbers and a list of
 * BoHutangPiutangRow items.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoHutangPiutangListResponse(
    val success: Boolean,
    val message: String,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val items: List<BoHutangPiutangRow>
)
