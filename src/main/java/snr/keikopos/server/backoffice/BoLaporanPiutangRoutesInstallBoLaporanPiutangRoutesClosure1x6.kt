/*
 * Serves one report request: it reads four query parameters, answers 400 when any is missing,
 * finds the tenant database by email and answers 404 when there is none. Otherwise it passes the
 * database and filters to hutangSharedResult. The result is rendered by kartuKeRep and sent as the
 * response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesClosure1x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        // A missing parameter becomes an empty string after trimming. The blank checks below
        // therefore treat absent, empty and whitespace-only values the same way.
        val email = call.request.queryParameters["email"]?.trim() ?: ""
        val dari = call.request.queryParameters["dari"]?.trim() ?: ""
        val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
        val supplier = call.request.queryParameters["supplier"]?.trim() ?: ""
        
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(gagal("email, dari, dan sampai wajib diisi"))
            return
        }
        
        // Supplier is checked on its own so that it gets its own message, and only after the email
        // and date checks pass.
        if (supplier.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(gagal("Pilih supplier terlebih dahulu."))
            return
        }
        
        // The tenant lookup happens only after validation, so incomplete requests never reach a
        // database.
        val tokoDb = registryService.getTenantDb(email)
        if (tokoDb == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(gagal("Database toko tidak ditemukan"))
            return
        }
        
        val result = hutangSharedResult(tokoDb, dari, sampai, supplier)
        // The period line repeats dari and sampai exactly as received, without parsing them.
        val html = kartuKeRep("KARTU HUTANG", "Periode: $dari s/d $sampai", result)
        call.respond(html)
    }
}
