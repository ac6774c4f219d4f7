/*
 * Serializable row of one transaction: string fields, a nullable string, two Double amounts and a
 * nullable Int.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoHutangPiutangRow(
    val noTrx: String,
    val tanggal: String,
    val jTempo: String?,
    val pihak: String,
    val total: Double,
    val sisa: Double,
    val lunas: Int?
)
