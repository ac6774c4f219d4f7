/*
 * Registers GET endpoints under /api/bo/laporan that find a tenant database from the email query
 * parameter and reply with BoRepData tables. The inline handler lists customer price types, and
 * the other three paths use handler objects built with the same registryService.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import snr.keikopos.server.RegistryService

fun Route.installBoLaporanPerapianRoutes(registryService: RegistryService) {
    route("/api/bo/laporan") {
        // Ambil daftar tipe-harga unik dari data customer aktual.
        get("/tipe-customer-list") {
            // A missing email parameter becomes an empty string, so it fails the blank check and
            // gets a 400.
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            if (email.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email wajib diisi"))
                return@get
            }
            // An unknown email gets a 404 instead of an exception, because the run block sets the
            // status and leaves the handler.
            val tenantDb = registryService.getTenantDb(email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagal("Database toko tidak ditemukan"))
                return@get
            }

            val semuaCustomer = tenantDb.customerDao().selectAllList()

            // Nulls and blank types are dropped, then duplicates are removed and the rest is
            // sorted, so ["B", null, " ", "A", "B"] gives ["A", "B"].
            val tipes = semuaCustomer.mapNotNull { it.tipeHarga?.takeIf { s -> s.isNotBlank() } }.distinct().sorted()
            val res = BoRepData(
                true,
                "",
                "TIPE CUSTOMER",
                "",
                listOf("Tipe"),
                rows = tipes.map { listOf(it) },
            )
            call.respond(res)
        }
        get("/penjualan-tipe-customer", BoLaporanPerapianRoutesInstallBoLaporanPerapianRoutesClosure1x2(registryService))
        get("/biaya-produksi", BoLaporanPerapianRoutesInstallBoLaporanPerapianRoutesClosure1x3(registryService))
        get("/daftar-customer", BoLaporanPerapianRoutesInstallBoLaporanPerapianRoutesClosure1x4(registryService))
    }
}
