/*
 * Looks up the database for the email path parameter, then passes it with the id to
 * RoutesInstallRoutesClosure8x3x82x4x1 through dalamTransaksiTulis before replying OK.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

// Route handler: runs the tenant's stock opname write for the given id, replying NotFound when the tenant has no database.
class RoutesInstallRoutesClosure8x3x82x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routing: RoutingContext) {
        with(routing) {
            // Both !! calls throw if the route lacks the email or id parameter.
            val email = call.parameters["email"]!!
            val id = call.parameters["id"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            dalamTransaksiTulis(
                db,
                RoutesInstallRoutesClosure8x3x82x4x1(db, id)
            )
            // Reached only after dalamTransaksiTulis returns; if it throws, no OK is sent.
            call.respond(HttpStatusCode.OK)
        }
    }
}
