/*
 * Serializable response holding one page of BoSektorServisRow items, with a success flag, a
 * message and the numbers total, page and pageSize.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSektorServisListResponse(
    val success: Boolean,
    val message: String,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val items: List<BoSektorServisRow>,
)
