/*
 * Carries a store's back-office dashboard as one serializable payload: a success flag, the store's
 * name and email, a block of numeric metrics, and five lists for chart points, top products,
 * cashier sales, recent sales and registered terminals. The class only holds values and computes
 * none of them.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates the serializer for this class. Only the five lists
 * have defaults, so decoding requires every scalar field in the input but fills any absent list
 * with an empty one.
 */
@Serializable
data class BoDashboardResponse(
    val success:            Boolean,
    val storeName:          String,
    val storeEmail:         String,
    // ── Metrik Ringkasan ──────────────────────────────────────────────────────
    val omzetHariIni:       Double,
    val labaKotorHariIni:   Double,
    val transaksiHariIni:   Int,
    val itemTerjualHariIni: Double,
    val omzetKemarin:       Double,
    val omzetMingguLalu:    Double,
    val rataRataTransaksi:  Double,
    val tunaiHariIni:       Double,
    val nonTunaiHariIni:    Double,
    val piutangBaruHariIni: Double,
    val diskonHariIni:      Double,
    val returJualHariIni:   Double,
    val totalPiutang:       Double,
    val totalHutang:        Double,
    val nilaiStok:          Double,
    val stokKritisCount:    Int,
    // ── Grafik Penjualan ──────────────────────────────────────────────────────
    val chartPoints:        List<BoChartPoint>       = emptyList(),
    // ── Top Produk ────────────────────────────────────────────────────────────
    val topProducts:        List<BoTopProductItem>   = emptyList(),
    // ── Performa Kasir ────────────────────────────────────────────────────────
    val cashierSales:       List<BoKasirSummary>     = emptyList(),
    // ── Transaksi Terakhir ────────────────────────────────────────────────────
    val recentSales:        List<BoRecentSaleItem>   = emptyList(),
    // ── Terminal Kasir Terdaftar ──────────────────────────────────────────────
    // Daftar semua perangkat yang pernah terhubung ke toko ini.
    val registeredTerminals: List<BoTerminalKasirItem> = emptyList()
)
