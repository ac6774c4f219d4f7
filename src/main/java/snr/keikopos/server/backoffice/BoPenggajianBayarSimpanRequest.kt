/*
 * Defines a serializable request body for one saved payment record, with nullable email, id and
 * userId and defaulted values for every other field.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Because each property has a default, kotlinx decoding accepts missing keys, for example leaving
 * metodeBayar as KAS and jumlah as 0.0.
 */
@Serializable
data class BoPenggajianBayarSimpanRequest(
    val email: String? = null,
    val id: String? = null,
    val tanggal: String = "",
    val karyawanId: String = "",
    val namaKaryawan: String = "",
    val jumlah: Double = 0.0,
    val potongBon: Double = 0.0,
    val metodeBayar: String = "KAS",
    val bank: String = "",
    val keterangan: String = "",
    val userId: String? = null
)
