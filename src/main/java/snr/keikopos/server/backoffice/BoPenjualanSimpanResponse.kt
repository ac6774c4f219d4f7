/*
 * Serializable result holding a transaction number, three amounts, and optional JualHeadModel and
 * JualDetailModel records.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel

/**
 * Only noTrx, change, sisa and pointGet must be given; ok defaults to true, head to null and
 * details to empty.
 */
@Serializable
data class BoPenjualanSimpanResponse(
    val ok: Boolean = true,
    val noTrx: String,
    val change: Double,
    val sisa: Double,
    val pointGet: Double,
    val head: JualHeadModel? = null,
    val details: List<JualDetailModel> = emptyList()
)
