package snr.keikopos.server

import kotlinx.serialization.Serializable

/**
 * Internal to this module, so code outside it cannot construct or decode it.
 */
@Serializable
internal data class SelisihResponse(
    val email: String,
    val dari: Long,
    val sampai: Long,
    val tabel: List<SelisihTabel>,
)
