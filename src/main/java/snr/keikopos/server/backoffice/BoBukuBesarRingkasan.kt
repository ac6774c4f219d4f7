/*
 * Groups one account's code, name, row count, debit and credit totals, balances, note count, total
 * and remainder.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Serializable, so these property names become the encoded field keys.
 */
@Serializable
data class BoBukuBesarRingkasan(
    val kodeAkun: String,
    val namaAkun: String,
    val jumlahBaris: Int,
    val totalDebet: Double,
    val totalKredit: Double,
    val saldoAwal: Double,
    val saldoAkhir: Double,
    val jumlahNota: Int,
    val total: Double,
    val sisa: Double
)
