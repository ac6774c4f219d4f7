/*
 * Holds one page of BoTransferRiwayatRow items, with a success flag, a message and paging counts,
 * for kotlinx serialization.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoTransferRiwayatResponse(
    val success: Boolean,
    val message: String,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val items: List<BoTransferRiwayatRow>
)
