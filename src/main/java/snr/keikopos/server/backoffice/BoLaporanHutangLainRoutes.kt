/*
 * Registers five GET report endpoints under /api/bo/laporan on a Ktor Route, each served by its
 * own handler object built from the same RegistryService.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route

import snr.keikopos.server.RegistryService

/**
 * As a Route extension, this must be called inside a routing block, and the one RegistryService
 * passed in goes to all five handlers.
 */
fun Route.installBoLaporanHutangLainRoutes(registryService: RegistryService) {
    // Child paths are joined to this prefix, for example /api/bo/laporan/kartu-point.
    route("/api/bo/laporan") {

        get("/hutang-expedisi", BoLaporanHutangLainRoutesInstallBoLaporanHutangLainRoutesClosure1x1(registryService))

        get("/hutang-rekanan", BoLaporanHutangLainRoutesInstallBoLaporanHutangLainRoutesClosure1x2(registryService))

        get("/daftar-point", BoLaporanHutangLainRoutesInstallBoLaporanHutangLainRoutesClosure1x3(registryService))

        get("/kartu-point", BoLaporanHutangLainRoutesInstallBoLaporanHutangLainRoutesClosure1x4(registryService))

        get("/rekap-kasir-per-user", BoLaporanHutangLainRoutesInstallBoLaporanHutangLainRoutesClosure1x5(registryService))
    }
}
