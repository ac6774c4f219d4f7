/*
 * Carries one row of account and transaction text with debet, kredit and saldo amounts.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses these property names as the encoded field names.
 */
@Serializable
data class BoBukuBesarRow(
    val tanggal: String,
    val noTrx: String,
    val jenisTrx: String,
    val kodeAkun: String,
    val namaAkun: String,
    val keterangan: String,
    val debet: Double,
    val kredit: Double,
    val saldo: Double,
)
