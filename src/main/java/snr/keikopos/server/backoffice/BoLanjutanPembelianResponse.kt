package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Serializable response carrying a success flag, a message and rows; ringkasan and paginasi may be
 * null, but rows may not.
 */
@Serializable
data class BoLanjutanPembelianResponse(
    val success: Boolean,
    val message: String,
    val dari: String,
    val sampai: String,
    val ringkasan: BoRingkasLanjutan?,
    val paginasi: BoLaporanPaginasi?,
    val rows: List<BoBeliRow>
)
