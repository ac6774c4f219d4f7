/*
 * Serializable record of one journal transaction with its debit and credit totals, a difference
 * value and its line count.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoJurnalTidakBalance(
    val noTrx: String,
    val tanggal: String,
    val keterangan: String,
    val debet: Double,
    val kredit: Double,
    val selisih: Double,
    val jumlahBaris: Int,
)
