/*
 * Serializable data row whose id, noResep and status have no defaults, so kotlinx.serialization
 * requires them in decoded input; every other field falls back to its default when missing.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSektorResepRow(
    val id: String,
    val noResep: String,
    val tglResep: String = "",
    val namaDokter: String = "",
    val sipDokter: String = "",
    val alamatDokter: String = "",
    val namaPasien: String = "",
    val umurPasien: String = "",
    val alamatPasien: String = "",
    val teleponPasien: String = "",
    val status: String,
    val iter: Int = 1,
    val maxIter: Int = 1,
    val noTrxJual: String = "",
    val keterangan: String = "",
    val isDeleted: Int = 0,
)
