package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Jurnal transaksi untuk Laporan Lanjutan, dengan ringkasan dan paginasi. */
@Serializable
data class BoLanjutanJurnalResponse(
    val success: Boolean,
    val message: String,
    val dari: String, val sampai: String,
    val ringkasan: BoRingkasLanjutan?,
    val paginasi: BoLaporanPaginasi?,
    val rows: List<BoJurnalRow>
)
