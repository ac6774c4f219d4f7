/*
 * Serializable reply holding a success flag, a message, dari and sampai values, and item rows.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * ringkasan and paginasi may be null, but rows is non-nullable and must be present.
 */
@Serializable
data class BoLaporanItemResponse(
    val success: Boolean,
    val message: String,
    val dari: String,
    val sampai: String,
    val ringkasan: BoLaporanRingkasan?,
    val paginasi: BoLaporanPaginasi?,
    val rows: List<BoItemRow>
)
