/*
 * Holds a serializable summary of a check: the counts diperiksa and berbeda, two Double totals, a
 * list of BoSaldoNotaBaris rows and terpotong, with a default for every field, so a no-argument
 * instance reports success for CUSTOMER.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization can decode input that lacks any
 * field, and it leaves fields at their defaults out of the encoded output unless encodeDefaults is
 * enabled.
 */
@Serializable
data class BoSaldoNotaResponse(
    val success: Boolean = true,
    val pihak: String = "CUSTOMER",
    val pesan: String = "",
    /** Jumlah pihak yang dicek. */
    val diperiksa: Int = 0,
    /** Jumlah pihak yang saldonya beda. */
    val berbeda: Int = 0,
    val totalSaldo: Double = 0.0,
    val totalTargetNota: Double = 0.0,
    val baris: List<BoSaldoNotaBaris> = emptyList(),
    val terpotong: Int = 0
)
