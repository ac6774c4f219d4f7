/*
 * Serializable list reply carrying a success flag, a message, a total count and BoHpDpRow items.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoHpDpListResponse(
    val success: Boolean,
    val message: String,
    val total: Int,
    val items: List<BoHpDpRow>,
)
