package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Satu hari pada grafik dasbor: omzet, laba kotor dan jumlah nota; highlight = hari ini. */
@Serializable
data class BoChartPoint(
    val date: String,
    val day: String,
    val label: String,
    val omzet: Double,
    val laba: Double,
    val transaksi: Int,
    val highlight: Boolean,
)
