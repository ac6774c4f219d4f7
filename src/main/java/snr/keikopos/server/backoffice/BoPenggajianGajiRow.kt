package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Satu daftar gaji periode beserta barisnya. */
@Serializable
data class BoPenggajianGajiRow(
    val id: String,
    val noTrx: String,
    val periode: String,
    val tanggal: String,
    val totalBruto: Double,
    val totalTunjangan: Double,
    val totalPotongan: Double,
    val totalPph: Double,
    val totalNeto: Double,
    val totalDibayar: Double,
    val totalSisa: Double,
    val statusBayar: String,
    val metodeBayar: String,
    val bank: String,
    val keterangan: String,
    val userId: String,
    val isDeleted: Int,
    val detail: List<BoPenggajianGajiDetailRow>,
)
