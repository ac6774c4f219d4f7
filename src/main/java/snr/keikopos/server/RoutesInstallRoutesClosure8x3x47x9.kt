/*
 * Answers a lookup of one barang by kode in the tenant database found for the email parameter,
 * responding with its model or 404.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

class RoutesInstallRoutesClosure8x3x47x9(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val kode = call.parameters["kode"]!!
            // A null tenant database ends the handler with 404 before any DAO access; return
            // leaves invoke, not just run.
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            val b = db.barangDao().selectByKode(kode)
            if (b != null) {
                call.respond(b.toModel())
            } else {
                call.respond(HttpStatusCode.NotFound)
            }
        }
    }
}
