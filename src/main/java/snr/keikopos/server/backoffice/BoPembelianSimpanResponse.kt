/*
 * Holds the serializable result of a save: a transaction number plus optional head, details and a
 * count.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel

/**
 * Only noTrx has no default; the rest start as true, null, empty and zero.
 */
@Serializable
data class BoPembelianSimpanResponse(
    val ok: Boolean = true,
    val noTrx: String,
    val head: BeliHeadModel? = null,
    val details: List<BeliDetailModel> = emptyList(),
    val unitDilewati: Int = 0
)
