/*
 * Registers the back-office item master endpoints, each of which uses the registry service to find
 * a store's tenant database from its email. Only the next-code handler is written inline: it
 * checks the query parameters, looks up the tenant database, then builds a code from the current
 * year-month and every existing code.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.master.buatKodeBarangBerikutnya

fun Route.installBoMasterRoutes(registryService: RegistryService) {
    route("/api/bo/master/barang") {
        get(BoMasterRoutesInstallBoMasterRoutesClosure1x1(registryService))
        get("/kode-berikutnya") {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val jenis = call.request.queryParameters["jenis"]?.trim().orEmpty()
            // Email is checked before jenis, so a request missing both gets only the email
            // message.
            when {
                email.isBlank() -> {
                    call.respond(HttpStatusCode.BadRequest, mapOf("message" to "Email toko wajib diisi"))
                    return@get
                }

                jenis.isBlank() -> {
                    call.respond(HttpStatusCode.BadRequest, mapOf("message" to "Pilih Jenis terlebih dahulu"))
                    return@get
                }
            }
            // An unknown email ends the request with 404 instead of returning an empty result.
            val tenantDb = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound, mapOf("message" to "Database toko tidak ditemukan"))
                return@get
            }
            // Two-digit year then two-digit month, read from the server's local clock.
            val yymm = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMM"))
            // Includes deleted items so a code is never reused
            val existingCodes = tenantDb.barangDao().selectAllVBarangTermasukTerhapus().map { it.kode }
            // The code is only computed and returned here; nothing is stored.
            call.respond(
                BoKodeBerikutnyaResponse(
                    kode = buatKodeBarangBerikutnya(jenis, yymm, existingCodes)
                )
            )
        }
        get("/kode/{kode}", BoMasterRoutesInstallBoMasterRoutesClosure1x3(registryService))
        get("/opsi", BoMasterRoutesInstallBoMasterRoutesClosure1x4(registryService))
        post("/save", BoMasterRoutesInstallBoMasterRoutesClosure1x5(registryService))
        post("/hapus", BoMasterRoutesInstallBoMasterRoutesClosure1x6(registryService))
    }
}
