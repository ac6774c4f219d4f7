package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Gaji satu karyawan pada form daftar gaji. */
@Serializable
data class BoPenggajianGajiBarisRequest(
    val karyawanId: String = "",
    val nama: String = "",
    val nik: String = "",
    val npwp: String = "",
    val jabatan: String = "",
    val gajiPokok: Double = 0.0,
    val tunjangan: Double = 0.0,
    val potongan: Double = 0.0,
    val pph21: Double = 0.0,
    val keterangan: String = "",
)
