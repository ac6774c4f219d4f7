package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * sebabTolak defaults to null, so decoding accepts rows that omit that field.
 */
@Serializable
data class BoSaldoNotaBaris(
    val kode: String,
    val nama: String,
    /** Saldo kalkulator / sisa outstanding piutang. */
    val saldo: Double,
    /** Total rupiah semua nota hidup. */
    val targetNota: Double,
    val selisih: Double,
    val jumlahNotaHidup: Int,
    val bisaIkutiSaldo: Boolean,
    val sebabTolak: String? = null,
)
