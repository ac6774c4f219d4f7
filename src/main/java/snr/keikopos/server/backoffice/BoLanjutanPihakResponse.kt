/*
 * Serializable response holding status, message, dari and sampai strings, nullable ringkasan and
 * paginasi, and rows.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Lets kotlinx.serialization encode and decode every field listed below.
 */
@Serializable
data class BoLanjutanPihakResponse(
    val success: Boolean,
    val message: String,
    val dari: String,
    val sampai: String,
    val ringkasan: BoRingkasLanjutan?,
    val paginasi: BoLaporanPaginasi?,
    val rows: List<BoPihakRow>
)
