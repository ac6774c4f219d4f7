package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Rekap per kasir pada laporan kasir. */
@Serializable
data class BoKasirRow(
    val kasir: String,
    val transaksi: Int,
    val omzet: Double,
    val tunai: Double,
    val nonTunai: Double,
    val sisa: Double,
    val diskon: Double,
)
