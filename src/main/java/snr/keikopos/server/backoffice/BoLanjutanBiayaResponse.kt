/*
 * Response holding a success flag, message, dari–sampai range, optional ringkasan and paginasi,
 * and BoBiayaRow rows.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Only ringkasan and paginasi may be null; rows must always be present, even when empty.
 */
@Serializable
data class BoLanjutanBiayaResponse(
    val success: Boolean, val message: String,
    val dari: String, val sampai: String,
    val ringkasan: BoRingkasLanjutan?,
    val paginasi: BoLaporanPaginasi?,
    val rows: List<BoBiayaRow>
)
