package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

// Wire-format ringkas satu transaksi (nota).
@Serializable
data class BoNotaRow(
    val noTrx: String,
    val tanggal: String,
    val customer: String,
    val user: String,
    val total: Double,
    val tunai: Double,
    val nonTunai: Double,
    val sisa: Double,
    val diskon: Double,
    val metode: String,
    val lunas: Boolean,
)
