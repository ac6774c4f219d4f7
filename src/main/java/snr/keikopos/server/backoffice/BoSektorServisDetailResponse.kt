/*
 * Reply shape with an outcome flag, a message, an optional ticket and its items.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing tiket becomes null and missing items become an empty list.
 */
@Serializable
data class BoSektorServisDetailResponse(
    val success: Boolean,
    val message: String,
    val tiket: BoSektorServisRow? = null,
    val items: List<BoSektorServisItem> = emptyList()
)
