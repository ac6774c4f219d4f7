/*
 * Holds one serializable record; decoding needs only id and noTrx, and every other field falls
 * back to its default.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoKasBonItem(
    val id: String,
    val noTrx: String,
    val tanggal: String? = null,
    val karyawanId: String? = null,
    val namaKaryawan: String? = null,
    val jumlah: Double? = 0.0,
    val metodeBayar: String? = null,
    val bank: String? = null,
    val keterangan: String? = null
)
