package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Respons proses jurnal batal: jumlah yang [dibatalkan] dan daftar yang [gagal].
 */
@Serializable
data class BoProsesJurnalBatalResponse(
    val success: Boolean,
    val message: String,
    val dibatalkan: Int = 0,
    val gagal: List<String> = emptyList(),
)
