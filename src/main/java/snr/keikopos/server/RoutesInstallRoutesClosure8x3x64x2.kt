/*
 * Serves only the Beli head ids for a tenant's database, found by the email path parameter, and
 * answers 404 when no database exists.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class RoutesInstallRoutesClosure8x3x64x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound); return
            }

            // Unlike the full-list route, this one has no active-count size limit.
            val ids = db.beliDao().selectAllHeadIds()
            call.respond(ids)
        }
    }
}
