package snr.keikopos.server

import kotlinx.serialization.Serializable

/**
 * Private to this file, so code outside SelisihResponse.kt cannot construct or decode it.
 */
@Serializable
private data class SelisihResponse(
    val email: String,
    val dari: Long,
    val sampai: Long,
    val tabel: List<SelisihTabel>,
)
