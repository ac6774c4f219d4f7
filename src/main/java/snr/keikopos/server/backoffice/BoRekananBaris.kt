/*
 * Serializable record holding a required id and nama, nullable text fields, and an Int isDeleted
 * flag.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Fields with default values may be left out of decoded input.
 */
@Serializable
data class BoRekananBaris(
    val id: String,
    val nama: String,
    val alamat: String? = null,
    val telepon: String? = null,
    val kontak: String? = null,
    val jenisProses: String? = null,
    val npwp: String? = null,
    val keterangan: String? = null,
    val isDeleted: Int = 0,
)
