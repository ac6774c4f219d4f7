/*
 * Serializable reply with a success flag and message; resep defaults to null and items to an empty
 * list.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSektorResepDetailResponse(
    val success: Boolean,
    val message: String,
    val resep: BoSektorResepRow? = null,
    val items: List<BoSektorResepItem> = emptyList(),
)
