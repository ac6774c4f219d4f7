/*
 * Serializable result holding a success flag, an Int count and BoSelisihSaldo rows.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when fields are absent.
 */
@Serializable
data class BoAuditSaldoResponse(
    val success: Boolean = true,
    val jumlahDiperiksa: Int = 0,
    val baris: List<BoSelisihSaldo> = emptyList(),
)
