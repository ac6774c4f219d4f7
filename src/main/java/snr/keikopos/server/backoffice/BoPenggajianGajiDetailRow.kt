package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Baris gaji satu karyawan pada daftar gaji. */
@Serializable
data class BoPenggajianGajiDetailRow(
    val id: String,
    val idx: Int,
    val tanggal: String,
    val karyawanId: String,
    val namaKaryawan: String,
    val nik: String,
    val npwp: String,
    val jabatan: String,
    val gajiPokok: Double,
    val tunjangan: Double,
    val potongan: Double,
    val bruto: Double,
    val pph21: Double,
    val neto: Double,
    val dibayar: Double,
    val sisa: Double,
    val keterangan: String,
    val isDeleted: Int,
)
