/*
 * Serializable response carrying a success flag, a message, an optional head row and its detail
 * items.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPecahDetailResponse(
    val success: Boolean,
    val message: String,
    val head: BoPecahRiwayatRow?,
    val details: List<BoPecahDetailItem>
)
