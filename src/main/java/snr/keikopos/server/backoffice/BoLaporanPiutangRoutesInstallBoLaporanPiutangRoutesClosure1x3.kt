/*
 * Serves a report request by reading and trimming the email, dari, sampai and customer query
 * parameters, rejecting any that are blank with 400, then looking up the tenant database for
 * email. It responds 404 when no database is found. Otherwise it passes dari, sampai and customer
 * to piutangSharedResult and sends the result through kartuKeRep with a "Periode" subtitle.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesClosure1x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // An absent parameter becomes an empty string, so the blank checks below catch both
        // missing and whitespace-only values.
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
        val customer = call.request.queryParameters["customer"]?.trim().orEmpty()

        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, gagal("email, dari, dan sampai wajib diisi"))
            return
        }
        // Checking customer separately gives it its own error message.
        if (customer.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, gagal("Pilih customer terlebih dahulu."))
            return
        }

        // The return inside run exits invoke after the 404 response, so db is non-null from here
        // on.
        val db = registryService.getTenantDb(email) ?: run {
            call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan"))
            return
        }
        val hasil = piutangSharedResult(db, dari, sampai, customer)
        call.respond(kartuKeRep("KARTU PIUTANG", "Periode: $dari s/d $sampai", hasil))
    }
}
