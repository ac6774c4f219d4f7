/*
 * Builds back-office sales report data and its HTTP entry points. Sale headers become per-receipt
 * rows, and headers plus detail lines are totalled into a summary with gross profit and margin.
 * Amounts are formatted with dot thousands and comma decimals. installBoLaporanRoutes mounts seven
 * GET endpoints under /api/bo/laporan and hands each one the same registryService.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import java.math.BigDecimal
import java.math.RoundingMode
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.penjualan.NotaPembayaranShared

private const val BATAS_LIMIT = 500

private const val BATAS_BARIS_ITEM = 50_000

/** awal hari — param ISO tanpa jam (`yyyy-MM-dd`) → mulai `00:00:00`. */
internal fun awalHari(tanggal: String): String =
    if (tanggal.length <= 10) "$tanggal 00:00:00" else tanggal

internal fun Double?.n(): Double = this ?: 0.0
/**
 * Needed because the extension above and this function both take a Double? and would otherwise
 * clash as the same JVM static method.
 */
@JvmName("nNullable")
internal fun n(v: Double?): Double = v ?: 0.0

internal fun JualHeadEntity.keBarisNota(): BoNotaRow {
    // Read once and reused, so lunas is true when sisa is zero or negative and an overpaid receipt
    // still counts as settled.
    val sisa = this.sisa.n()
    return BoNotaRow(
        noTrx = noTrx,
        tanggal = tanggal ?: "",
        customer = namaCustomer.orEmpty().trim().ifBlank { "Umum" },
        user = userId.orEmpty().trim().ifBlank { "(admin)" },
        total = total,
        tunai = NotaPembayaranShared.tunaiMasukLaci(
            bayar = bayar,
            nonTunai = nonTunai,
            pointPay = pointPay,
            change = change,
        ),
        nonTunai = nonTunai.n(),
        sisa = sisa,
        diskon = discAkhir.n(),
        metode = metodeBayar?.trim()?.ifBlank { "Tunai" } ?: "Tunai",
        lunas = sisa <= 0.0,
    )
}

/**
 * Sales, cost and line discounts come from detail lines, while cash, non-cash and receivables come
 * from headers, so both lists should cover the same receipts.
 */
internal fun hitungRingkasan(
    heads: List<JualHeadEntity>,
    details: List<JualDetailEntity>,
): BoLaporanRingkasan {
    val totalPenjualan = details.sumOf { it.subTotal.n() }
    val totalHpp = details.sumOf { it.subHpp.n() }
    val labaKotor = totalPenjualan - totalHpp
    val tunaiMasuk = heads.sumOf { h ->
        NotaPembayaranShared.tunaiMasukLaci(h.bayar, h.nonTunai, h.pointPay, h.change)
    }
    val nonTunai = heads.sumOf { it.nonTunai.n() }
    val sisa = heads.sumOf { it.sisa.n() }
    // Total discount adds each line's subDiscount to each receipt's final discAkhir.
    val diskon = details.sumOf { it.subDiscount.n() } +
        heads.sumOf { it.discAkhir.n() }
    // Example: sales of 200000 and HPP of 150000 give a profit of 50000 and a margin of 25.0,
    // while zero sales yield 0.0 instead of dividing by zero.
    val margin = if (totalPenjualan > 0) (labaKotor / totalPenjualan) * 100.0 else 0.0

    return BoLaporanRingkasan(
        jumlahNota = heads.size,
        totalPenjualan = totalPenjualan,
        totalTunai = tunaiMasuk,
        totalNonTunai = nonTunai,
        totalPiutang = sisa,
        totalDiskon = diskon,
        totalHpp = totalHpp,
        totalLabaKotor = labaKotor,
        marginPersen = margin,
    )
}

/** Format angka: titik pemisah ribuan, koma desimal, paling banyak 2 desimal. */
internal fun fmtReportLaporan(v: Double): String {
    if (!v.isFinite()) return "0"
    val neg = v < 0.0
    // Rounds to two decimals before formatting, and the sign is kept in neg and re-added at the
    // end.
    val abs = Math.abs(Math.round(v * 100.0) / 100.0)
    val p = BigDecimal.valueOf(abs).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
        .split('.')
    // 1234567.89 splits into 1234567, which is reversed, chunked to 765.432.1 and reversed back to
    // 1.234.567, giving 1.234.567,89.
    val ribuan = p[0].reversed().chunked(3).joinToString(".").reversed()
    val des = p.getOrElse(1) { "" }.trimEnd('0')
    return (if (neg) "-" else "") + ribuan + (if (des.isNotEmpty()) ",$des" else "")
}

fun Route.installBoLaporanRoutes(registryService: RegistryService) {
    route("/api/bo/laporan") {
        get("/penjualan", BoLaporanRoutesInstallBoLaporanRoutesClosure1x1(registryService))
        get("/item", BoLaporanRoutesInstallBoLaporanRoutesClosure1x2(registryService))
        get("/margin") { boLaporanMargin(registryService) }
        get("/kasir", BoLaporanRoutesInstallBoLaporanRoutesClosure1x4(registryService))
        get("/penjualan-ringkasan", BoLaporanRoutesInstallBoLaporanRoutesClosure1x5(registryService))
        get("/penjualan-group-nota") { salesGroupNota(registryService) }
        get("/penjualan-per-nota") { respondBoLaporanPerNota(registryService) }
    }
}
