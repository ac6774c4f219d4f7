/*
 * Holds one kas bon record as plain fields that kotlinx.serialization can encode and decode.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every field is required, so decoding fails if any key is missing; isDeleted stays a numeric Int.
 */
@Serializable
data class BoPenggajianKasBonRow(
    val id: String,
    val noTrx: String, val tanggal: String, val karyawanId: String, val namaKaryawan: String,
    val jumlah: Double, val metodeBayar: String, val bank: String, val keterangan: String,
    val userId: String, val isDeleted: Int
)
