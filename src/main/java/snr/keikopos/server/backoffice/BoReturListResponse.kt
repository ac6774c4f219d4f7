/*
 * Serializable response holding a page of BoReturRow items, paging numbers, and a success flag
 * with message.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoReturListResponse(
    val success: Boolean,
    val message: String,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val items: List<BoReturRow>
)
