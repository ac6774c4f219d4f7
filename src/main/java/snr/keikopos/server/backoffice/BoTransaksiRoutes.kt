package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService

/**
 * Upper bound for page size requested by callers; the routes that apply it are handlers outside
 * this function.
 */
private const val BATAS_PAGE_SIZE = 200

/** Akhir hari. Kosong = akhir waktu; polos (YYYY-MM-DD) → 23:59:59; dengan jam → dipakai apa adanya. */
internal fun akhirHari(tanggal: String): String =
    when {
        // Blank end means no upper limit: this far-future timestamp still sorts after any real
        // "YYYY-MM-DD HH:MM:SS" value when compared as text.
        tanggal.isBlank() -> "9999-12-31 23:59:59"
        // Length 10 or less is treated as a plain date, e.g. "2024-05-01" becomes "2024-05-01
        // 23:59:59", so the whole day is included.
        tanggal.length <= 10 -> "$tanggal 23:59:59"
        else -> tanggal
    }

/** Awal rentang: kosong = sejak awal waktu; polos (YYYY-MM-DD) → 00:00:00; dengan jam → apa adanya. */
internal fun mulaiHari(tanggal: String): String =
    if (tanggal.isBlank()) "0000-01-01 00:00:00" else awalHari(tanggal)

/**
 * Paid when flagged lunas == 1, or when the remaining balance is zero or negative (overpayment
 * counts as paid).
 */
internal fun statusBayarDari(sisa: Double, lunas: Int?): String =
    if (lunas == 1 || sisa <= 0.0) "LUNAS" else "BELUM LUNAS"

/**
 * Each route gets its own handler object sharing the same registryService for tenant lookup.
 */
fun Route.installBoTransaksiRoutes(registryService: RegistryService) {
    route("/api/bo/transaksi") {

        // Riwayat penjualan
        get("/penjualan", BoTransaksiRoutesInstallBoTransaksiRoutesClosure1x1(registryService))

        // Detail 1 penjualan
        get("/penjualan/{noTrx}", BoTransaksiRoutesInstallBoTransaksiRoutesClosure1x2(registryService))

        // Riwayat pembelian
        get("/pembelian", BoTransaksiRoutesInstallBoTransaksiRoutesClosure1x3(registryService))

        // Detail 1 pembelian
        get("/pembelian/{noTrx}", BoTransaksiRoutesInstallBoTransaksiRoutesClosure1x4(registryService))
    }
}

/** DB tenant untuk email (di-trim). */
internal suspend fun installBoTransaksiRoutesTenant(
    registryService: RegistryService,
    email: String
): KeikoDatabase? = registryService.getTenantDb(email.trim())
