/*
 * Serves the back-office advanced report endpoints and supplies the shared helpers behind them.
 * Each GET path is handed to its own handler together with the registry service. The helpers widen
 * date-only strings to whole-day bounds, turn null amounts into zero, map purchase heads to report
 * rows, and sum heads into a summary with counts and totals.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route

import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.server.RegistryService

private const val BATAS_BARIS_LANJUTAN = 50000
private const val BATAS_LIMIT_LANJUTAN = 500

/**
 * A value of at most ten characters gets a start-of-day time appended, and a longer value is
 * returned unchanged; with akhirHariLanjutan this gives a range from the first to the last second
 * of that day.
 */
internal fun awalHariLanjutan(tanggal: String): String =
    if (tanggal.length <= 10) "$tanggal 00:00:00" else tanggal

internal fun akhirHariLanjutan(tanggal: String): String =
    if (tanggal.length <= 10) "$tanggal 23:59:59" else tanggal

internal fun Double?.nLanjutan(): Double = this ?: 0.0
/**
 * Both forms compile to a static nLanjutan taking a Double, so the JVM name keeps the two
 * signatures apart.
 */
@JvmName("nLanjutanNullable")
internal fun nLanjutan(v: Double?): Double = v ?: 0.0

/**
 * A null sisa becomes 0.0, so it counts as paid; a sisa of 1500.0 gives lunas false.
 */
internal fun BeliHeadEntity.keBarisBeli(): BoBeliRow {
    val s = sisa.nLanjutan()
    return BoBeliRow(
        noTrx = noTrx,
        tanggal = tanggal ?: "",
        jTempo = jTempo ?: "",
        // Blank supplier name falls back to the supplier code
        supplier = namaSupplier?.trim()?.takeIf { it.isNotBlank() } ?: supplier ?: "",
        total = total.nLanjutan(),
        tunai = tunai.nLanjutan(),
        nonTunai = nonTunai.nLanjutan(),
        sisa = s,
        lunas = s <= 0.0,
    )
}

/**
 * Null amounts add zero, and an empty list yields a count of 0 and all sums 0.0.
 */
internal fun hitungRingkasanBeli(heads: List<BeliHeadEntity>): BoRingkasLanjutan =
    BoRingkasLanjutan(
        jumlahNota = heads.size,
        total = heads.sumOf { it.total.nLanjutan() },
        tunai = heads.sumOf { it.tunai.nLanjutan() },
        nonTunai = heads.sumOf { it.nonTunai.nLanjutan() },
        sisa = heads.sumOf { it.sisa.nLanjutan() },
        diskon = heads.sumOf { it.discAkhir.nLanjutan() },
    )

/**
 * Sums total as it stands, while every other amount defaults null to zero.
 */
private fun hitungRingkasanJual(heads: List<JualHeadEntity>): BoRingkasLanjutan =
    BoRingkasLanjutan(
        jumlahNota = heads.size,
        total = heads.sumOf { it.total },
        tunai = heads.sumOf { it.tunai.nLanjutan() },
        nonTunai = heads.sumOf { it.nonTunai.nLanjutan() },
        sisa = heads.sumOf { it.sisa.nLanjutan() },
        diskon = heads.sumOf { it.discAkhir.nLanjutan() },
    )

fun Route.installBoLaporanLanjutanRoutes(registryService: RegistryService) {
    // Every report shares this prefix, so the debt report is served at /api/bo/laporan/hutang.
    route("/api/bo/laporan") {
        get("/pembelian") { boLaporanLanjutanGet(registryService) }
        get("/pembelian-barang") { boLaporanLanjutanHandler(registryService) }
        get("/pembelian-supplier") { boLaporanLanjutanHandler(registryService, this) }
        get("/piutang") { boLaporanLanjutanPiutangHandler(registryService) }
        get("/hutang") { boLaporanPihakRoute(registryService) }
        get("/stok", BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesClosure1x6(registryService))
        get("/biaya") { boBiayaLanjutanHandler(registryService) }
        get("/retur-jual") { handleBoLaporanLanjutan(registryService) }
        get("/retur-beli") { handleLaporanLanjutan(registryService) }
        get("/log-void") { laporanVoid(registryService) }
        get("/diskon-override", DiskonLanjutanHandler(registryService))
        get("/jurnal-umum") { BoLaporanLanjutanJurnalHandler(registryService)(this) }
        get("/buku-besar") { bukuBesarLanjutan(registryService) }
    }
}
