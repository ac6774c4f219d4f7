/*
 * Serializable response holding a success flag, message, dari and sampai strings, optional
 * ringkasan and paginasi, and rows.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Only ringkasan and paginasi may be null, and rows is required, though it may be empty.
 */
@Serializable
data class BoLanjutanReturResponse(
    val success: Boolean,
    val message: String,
    val dari: String,
    val sampai: String,
    val ringkasan: BoRingkasLanjutan?,
    val paginasi: BoLaporanPaginasi?,
    val rows: List<BoReturLanjutanRow>
)
