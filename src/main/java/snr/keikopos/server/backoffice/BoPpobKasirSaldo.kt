package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

// Respons cek saldo / info kasir PPOB.
@Serializable
data class BoPpobKasirSaldo(
    val ok: Boolean,
    val saldo: Double,
    val pesan: String? = null,
)
