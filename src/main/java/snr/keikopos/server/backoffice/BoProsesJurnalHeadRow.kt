/*
 * Serializable data row of journal head fields; totalDebet, totalKredit and jumlahBaris are stored
 * as given, never computed or checked here.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoProsesJurnalHeadRow(
    val id: String,
    val tanggal: String,
    val jenisTrx: String,
    val nominal: Double,
    val keterangan: String,
    val sourceId: String,
    val totalDebet: Double,
    val totalKredit: Double,
    val jumlahBaris: Int,
)
