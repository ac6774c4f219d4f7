/*
 * Holds one flat row of string fields, a Double and an Int.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates this row's serializer at compile time.
 */
@Serializable
data class BoPenggajianKaryawanRow(
    val id: String,
    val nama: String,
    val nik: String,
    val npwp: String,
    val jabatan: String,
    val gajiPokok: Double,
    val statusPtkp: String,
    val aktif: Int,
)
