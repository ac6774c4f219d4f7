/*
 * Mounts six GET report endpoints under /api/bo/laporan, each served by its own handler object
 * built with the same registryService, and provides a helper that turns a date-only string into
 * the last second of that day.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import snr.keikopos.server.RegistryService

/**
 * Values of ten characters or fewer get " 23:59:59" appended, making them the final second of that
 * day; longer values pass through unchanged.
 */
internal fun akhirHariBeli(tanggal: String) = if (tanggal.length <= 10) "$tanggal 23:59:59" else tanggal

fun Route.installBoLaporanPembelianRoutes(registryService: RegistryService) {
    route("/api/bo/laporan") {
        get("/pembelian-per-nota", BoLaporanPembelianRoutesInstallBoLaporanPembelianRoutesClosure1x1(registryService))
        get("/pembelian-per-barang", BoLaporanPembelianRoutesInstallBoLaporanPembelianRoutesClosure1x2(registryService))
        get("/pembelian-per-supplier-grouped", BoLaporanPembelianRoutesInstallBoLaporanPembelianRoutesClosure1x3(registryService))
        get("/expedisi-per-nota", BoLaporanPembelianRoutesInstallBoLaporanPembelianRoutesClosure1x4(registryService))
        get("/expedisi-per-ekspedisi", BoLaporanPembelianRoutesInstallBoLaporanPembelianRoutesClosure1x5(registryService))
        get("/daftar-hutang-expedisi", BoLaporanPembelianRoutesInstallBoLaporanPembelianRoutesClosure1x6(registryService))
    }
}
