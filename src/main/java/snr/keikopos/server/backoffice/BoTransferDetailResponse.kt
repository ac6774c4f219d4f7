/*
 * Serializable reply: success flag, message, nullable transfer head row and its detail items.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoTransferDetailResponse(
    val success: Boolean,
    val message: String,
    val head: BoTransferRiwayatRow?,
    val details: List<BoTransferDetailItem>
)
