/*
 * Registers the back-office master-data endpoints under /api/bo/master for lokasi, meja, mekanik,
 * warranty and device, each with a GET listing plus save and hapus POSTs. A store is picked by its
 * email, which RegistryService maps to that store's own KeikoDatabase. Only the lokasi listing is
 * written inline; every other endpoint gets a handler built from the same registryService.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService

fun Route.installBoPendukungRoutes(registryService: RegistryService) {
    // Trims again so any caller's email is normalised; a null result means no database for that
    // store, which callers turn into 404.
    suspend fun tenant(email: String): KeikoDatabase? = registryService.getTenantDb(email.trim())

    route("/api/bo/master") {
        get("/lokasi") {
            // A missing parameter becomes an empty string, so absent and blank emails both take
            // the 400 branch.
            val email = call.request.queryParameters["email"].orEmpty().trim()
            if (email.isBlank()) return@get call.respond(
                HttpStatusCode.BadRequest,
                BoAksiResponse(false, "Email toko wajib diisi")
            )
            val db = tenant(email) ?: return@get call.respond(
                HttpStatusCode.NotFound,
                BoAksiResponse(false, "Database toko tidak ditemukan")
            )
            val dao = db.lokasiDao()
            // When termasukTerhapus(call) is true, rows come from selectAfter(0L) instead of
            // selectAllList, and isDeleted is passed through per row.
            val rows = if (termasukTerhapus(call)) dao.selectAfter(0L) else dao.selectAllList()
            // Sorting on lowercased kode makes the order case-insensitive, so "a02" follows "A01";
            // ties keep their database order.
            call.respond(rows.sortedBy { it.kode.lowercase() }.map {
                BoLokasiBaris(it.id, it.kode, it.nama, it.isDeleted)
            })
        }
        post("/lokasi/save", BoPendukungRoutesInstallBoPendukungRoutesClosure1x2(registryService))
        post("/lokasi/hapus", BoPendukungRoutesInstallBoPendukungRoutesClosure1x3(registryService))
        get("/meja", BoPendukungRoutesInstallBoPendukungRoutesClosure1x4(registryService))
        post("/meja/save", BoPendukungRoutesInstallBoPendukungRoutesClosure1x5(registryService))
        post("/meja/hapus", BoPendukungRoutesInstallBoPendukungRoutesClosure1x6(registryService))
        get("/mekanik", BoPendukungRoutesInstallBoPendukungRoutesClosure1x7(registryService))
        post("/mekanik/save", BoPendukungRoutesInstallBoPendukungRoutesClosure1x8(registryService))
        // Unlike its neighbours, this route passes a lambda that calls
        // installBoPendukungRoutesPost with the registry.
        post("/mekanik/hapus") { installBoPendukungRoutesPost(registryService) }
        get("/warranty", BoPendukungRoutesInstallBoPendukungRoutesClosure1x10(registryService))
        post("/warranty/save", BoPendukungRoutesInstallBoPendukungRoutesClosure1x11(registryService))
        post("/warranty/hapus", BoPendukungRoutesInstallBoPendukungRoutesClosure1x12(registryService))
        get("/device", BoPendukungRoutesInstallBoPendukungRoutesClosure1x13(registryService))
        post("/device/save", BoPendukungRoutesInstallBoPendukungRoutesClosure1x14(registryService))
        post("/device/hapus", BoPendukungRoutesInstallBoPendukungRoutesClosure1x15(registryService))
    }
}
