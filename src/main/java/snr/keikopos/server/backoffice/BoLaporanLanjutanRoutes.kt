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
 * A date-only value of up to 10 characters, such as "yyyy-MM-dd", gets a start-of-day time
 * appended. Longer values pass through unchanged, so callers may send a full timestamp.
 */
internal fun awalHariLanjutan(tanggal: String): String =
    if (tanggal.length <= 10) "$tanggal 00:00:00" else tanggal

/**
 * A date-only value is extended to 23:59:59 so the range covers the whole day. Any time past that
 * second is not covered.
 */
internal fun akhirHariLanjutan(tanggal: String): String =
    if (tanggal.length <= 10) "$tanggal 23:59:59" else tanggal

/**
 * A missing amount counts as zero, so sums and the paid-off flag never fail on null columns.
 */
private fun Double?.nLanjutan(): Double = this ?: 0.0

private fun BeliHeadEntity.keBarisBeli(): BoBeliRow {
    // The remainder is read once so the row's remainder and paid-off flag always agree. A null
    // remainder becomes 0.0 and the row counts as paid off.
    val s = sisa.nLanjutan()
    return BoBeliRow(
        noTrx = noTrx,
        tanggal = tanggal ?: "",
        jTempo = jTempo ?: "",
        // Blank supplier name falls back to the supplier code
        namaSupplier = namaSupplier?.trim()?.takeIf { it.isNotBlank() } ?: supplier ?: "",
        total = total.nLanjutan(),
        tunai = tunai.nLanjutan(),
        nonTunai = nonTunai.nLanjutan(),
        sisa = s,
        lunas = s <= 0.0,
    )
}

/**
 * Totals cover every head passed in. An empty list yields zero transactions and all sums 0.0.
 */
internal fun hitungRingkasanBeli(heads: List<BeliHeadEntity>): BoRingkasLanjutan =
    BoRingkasLanjutan(
        jumlahTrx = heads.size,
        totalSemua = heads.sumOf { it.total.nLanjutan() },
        totalTunai = heads.sumOf { it.tunai.nLanjutan() },
        totalNonTunai = heads.sumOf { it.nonTunai.nLanjutan() },
        totalSisa = heads.sumOf { it.sisa.nLanjutan() },
        totalDiscAkhir = heads.sumOf { it.discAkhir.nLanjutan() },
    )

/**
 * Sale totals are summed without a null default, unlike purchases. The other amounts default to
 * zero.
 */
private fun hitungRingkasanJual(heads: List<JualHeadEntity>): BoRingkasLanjutan =
    BoRingkasLanjutan(
        jumlahTrx = heads.size,
        totalSemua = heads.sumOf { it.total },
        totalTunai = heads.sumOf { it.tunai.nLanjutan() },
        totalNonTunai = heads.sumOf { it.nonTunai.nLanjutan() },
        totalSisa = heads.sumOf { it.sisa.nLanjutan() },
        totalDiscAkhir = heads.sumOf { it.discAkhir.nLanjutan() },
    )

/**
 * Registers the GET report endpoints under /api/bo/laporan. Each handler gets the same registry
 * service.
 */
fun Route.installBoLaporanLanjutanRoutes(registryService: RegistryService) {
    route("/api/bo/laporan") {
        get("/pembelian", BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesClosure1x1(registryService))
        get("/pembelian-barang", BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesClosure1x2(registryService))
        get("/pembelian-supplier", BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesClosure1x3(registryService))
        get("/piutang", BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesClosure1x4(registryService))
        get("/hutang", BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesClosure1x5(registryService))
        get("/stok", BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesClosure1x6(registryService))
        get("/biaya", BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesClosure1x7(registryService))
        get("/retur-jual", BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesClosure1x8(registryService))
        get("/retur-beli", BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesClosure1x9(registryService))
        get("/log-void", BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesClosure1x10(registryService))
        get("/diskon-override", BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesClosure1x11(registryService))
        get("/jurnal-umum", BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesClosure1x12(registryService))
        get("/buku-besar", BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesClosure1x13(registryService))
    }
}
