package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Response lengkap laporan margin laba.
 */
@Serializable
data class BoLaporanMarginResponse(
    val success: Boolean,
    val message: String,
    val dari: String,
    val sampai: String,
    val ringkasan: BoLaporanRingkasan?,
    val rows: List<BoMarginRow>
)
