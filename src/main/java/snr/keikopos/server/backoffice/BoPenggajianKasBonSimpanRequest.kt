/*
 * Holds a kotlinx-serializable request body where every field has a default, so missing keys
 * decode to those defaults.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * A missing metodeBayar decodes as "KAS", and a missing id, email or userId stays null.
 */
@Serializable
data class BoPenggajianKasBonSimpanRequest(
    val email: String? = null,
    val id: String? = null,
    val tanggal: String = "",
    val karyawanId: String = "",
    val namaKaryawan: String = "",
    val jumlah: Double = 0.0,
    val metodeBayar: String = "KAS",
    val bank: String = "",
    val keterangan: String = "",
    val userId: String? = null
)
