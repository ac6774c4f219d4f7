package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Satu baris riwayat transfer antar-lokasi (backoffice). */
@Serializable
data class BoTransferRiwayatRow(
    val noTrx: String,
    val tanggal: String,
    val lokasiAsal: String,
    val lokasiTujuan: String,
    val total: Double,
    val totalItem: Int,
    val keterangan: String,
    val userId: String,
    val isDeleted: Int
)
