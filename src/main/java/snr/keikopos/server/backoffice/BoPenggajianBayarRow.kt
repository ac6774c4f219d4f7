/*
 * Holds one flat record of text fields, two Double amounts and an Int flag, encodable and
 * decodable through kotlinx.serialization.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * The serialization plugin generates the serializer, so property names act as field keys and
 * renaming one changes the encoded form.
 */
@Serializable
data class BoPenggajianBayarRow(
    val id: String,
    val noTrx: String,
    val tanggal: String,
    val karyawanId: String,
    val namaKaryawan: String,
    val jumlah: Double,
    val potongBon: Double,
    val metodeBayar: String,
    val bank: String,
    val keterangan: String,
    val userId: String,
    val isDeleted: Int,
)
