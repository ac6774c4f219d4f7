package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Ringkasan dasbor perangkat; angka yang tidak dihitung server bernilai null. */
@Serializable
data class DashboardModel(
    val totalSales: Double? = null,
    val totalDiscount: Double? = null,
    val totalTax: Double? = null,
    val subTotal: Double? = null,
    val totalHpp: Double? = null,
    val totalBiaya: Double? = null,
    val labaKotor: Double? = null,
    val pendapatanLain: Double? = null,
    val bebanLain: Double? = null,
    val labaBersih: Double? = null,
    val totalRetur: Double? = null,
    val surcharge: Double? = null,
    val totalCardSales: Double? = null,
    val totalSalesDebet: Double? = null,
    val totalCashSales: Double? = null,
    val totalPointSales: Double? = null,
    val salesCount: Double? = null,
    val averageSales: Double? = null,
    val nilaiStok: Double? = null,
    val totalKas: Double? = null,
    val totalPiutang: Double? = null,
    val piutangJatuhTempo: Double? = null,
    val totalHutang: Double? = null,
    val hutangJatuhTempo: Double? = null,
    val totalBank: Double? = null,
)
