package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Respons laporan void: baris void + ringkasan dan paginasi untuk rentang dari–sampai. */
@Serializable
data class BoLanjutanVoidResponse(
    val success: Boolean,
    val message: String,
    val dari: String,
    val sampai: String,
    val ringkasan: BoRingkasLanjutan?,
    val paginasi: BoLaporanPaginasi?,
    val rows: List<BoVoidRow>,
)
