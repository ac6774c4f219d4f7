/*
 * A plain kotlinx.serialization value with no behaviour; the defaults let decoding succeed when
 * those keys are missing.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Only id, noSpk, kodeProduk and status have no default, so input lacking any of them fails to
 * decode; isDeleted is an Int defaulting to 0.
 */
@Serializable
data class BoSektorSpkRow(
    val id: String,
    val noSpk: String,
    val tanggal: String = "",
    val kodeProduk: String,
    val qtyRencana: Double = 0.0,
    val qtySelesai: Double = 0.0,
    val qtyGagal: Double = 0.0,
    val status: String,
    val lokasi: String = "",
    val keterangan: String = "",
    val tglMulai: String = "",
    val tglSelesai: String = "",
    val tipeProduksi: String = "IN_HOUSE",
    val rekananId: String = "",
    val rekananNama: String = "",
    val tglKirim: String = "",
    val noNota: String = "",
    val nilaiNota: Double = 0.0,
    val feeRekanan: Double = 0.0,
    val jasaDibayar: Double = 0.0,
    val klaimRekanan: Double = 0.0,
    val isDeleted: Int = 0
)
