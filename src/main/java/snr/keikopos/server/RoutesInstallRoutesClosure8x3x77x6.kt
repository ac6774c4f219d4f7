/*
 * Handles a request for one tenant, named by the email path parameter, by running a write
 * transaction on that tenant's database and replying with a success map.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class RoutesInstallRoutesClosure8x3x77x6(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val noTrx = call.parameters["noTrx"]!!
            // When no tenant database is registered for the email, the handler answers 404 and no
            // transaction runs.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)

            db.dalamTransaksiTulis(RoutesInstallRoutesClosure8x3x77x6x1(db, noTrx, email))
            call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("status" to "success"))
        }
    }
}
