/*
 * Registers four GET endpoints under the /api/bo/laporan prefix, each served by its own handler
 * object built around the same RegistryService instance. The route block only maps paths to
 * handlers, and all request work happens inside those handler classes.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.server.RegistryService

fun Route.installBoLaporanPenjualanGrupRoutes(registryService: RegistryService) {
    // Paths inside this block are relative, so the first endpoint resolves to
    // /api/bo/laporan/penjualan-rekap-barang.
    route("/api/bo/laporan") {
        get("/penjualan-rekap-barang", BoLaporanPenjualanGrupRoutesInstallBoLaporanPenjualanGrupRoutesClosure1x1(registryService))
        get("/penjualan-rekap-customer", BoLaporanPenjualanGrupRoutesInstallBoLaporanPenjualanGrupRoutesClosure1x2(registryService))
        get("/penjualan-top-sales", BoLaporanPenjualanGrupRoutesInstallBoLaporanPenjualanGrupRoutesClosure1x3(registryService))
        get("/penjualan-sales-stok", BoLaporanPenjualanGrupRoutesInstallBoLaporanPenjualanGrupRoutesClosure1x4(registryService))
    }
}
