/*
 * Registers back-office HTTP endpoints under /api/bo/master that read and save a store's company
 * profile and list, save and delete its EDC records. Each request names the store by email, and
 * registryService resolves that email to the store's own KeikoDatabase. Only the company-profile
 * GET handler is written inline; the other four handlers are separate objects, each built with the
 * same registryService.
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

fun Route.installBoIdentitasRoutes(registryService: RegistryService) {
    // Trims again so every caller can pass raw input; a null result means no database is
    // registered for that email, which the route turns into 404.
    suspend fun tenant(email: String): KeikoDatabase? = registryService.getTenantDb(email.trim())

    route("/api/bo/master") {
        get("/perusahaan") {
            // An absent parameter becomes an empty string, so the blank check below rejects both
            // missing and whitespace-only emails with 400.
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            if (email.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Email toko wajib diisi"))
                return@get
            }
            val db = tenant(email)
                ?: return@get call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            // getPerusahaan yields a single nullable row; listOfNotNull turns a null row into an
            // empty list, so a store with no company profile still gets 200 with count 0.
            val rows = listOfNotNull(db.perusahaanDao().getPerusahaan()).map { row ->
                BoPerusahaanBaris(
                    id = row.id,
                    naPer = row.naPer,
                    npwp = row.npwp,
                    deskripsi = row.deskripsi,
                    alamat = row.alamat,
                    tlp = row.tlp,
                    promo = row.promo,
                    pkp = row.pkp,
                    ppnVal = row.ppnVal,
                    pointKonversi = row.pointKonversi,
                    resetFaktur = row.resetFaktur,
                    tipeUsaha = row.tipeUsaha,
                )
            }
            // The count is the list size, so it is always 0 or 1 here.
            call.respond(BoPerusahaanDaftar(rows, rows.size))
        }
        post("/perusahaan/save", BoIdentitasRoutesInstallBoIdentitasRoutesClosure1x2(registryService))
        get("/edc", BoIdentitasRoutesInstallBoIdentitasRoutesClosure1x3(registryService))
        post("/edc/save", BoIdentitasRoutesInstallBoIdentitasRoutesClosure1x4(registryService))
        post("/edc/hapus", BoIdentitasRoutesInstallBoIdentitasRoutesClosure1x5(registryService))
    }
}

private const val HEADER_BANK = 111102
