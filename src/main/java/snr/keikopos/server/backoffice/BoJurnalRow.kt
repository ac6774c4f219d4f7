/*
 * Serializable flat row of seven non-null strings plus two Double amounts; no field has a default,
 * so input must supply every one.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoJurnalRow(
    val tanggal: String,
    val noTrx: String,
    val jenisTrx: String,
    val kodeAkun: String,
    val namaAkun: String,
    val keterangan: String,
    val debet: Double,
    val kredit: Double,
)
