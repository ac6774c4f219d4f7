/*
 * Route handler that finds the tenant database for the email path parameter, runs a
 * write-transaction block built from the database, id and email, then answers 200.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class RoutesInstallRoutesClosure8x3x75x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The !! operator throws when a route parameter is absent.
            val email = call.parameters["email"]!!
            val id = call.parameters["id"]!!
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            db.dalamTransaksiTulis(RoutesInstallRoutesClosure8x3x75x4x1(db, id, email))
            call.respond(HttpStatusCode.OK)
        }
    }
}
