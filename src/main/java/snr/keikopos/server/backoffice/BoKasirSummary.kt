package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Ringkasan penjualan per kasir di dashboard. */
@Serializable
data class BoKasirSummary(
    val kasir: String,
    val transaksi: Int,
    val totalSales: Double,
    val tunai: Double,
)
