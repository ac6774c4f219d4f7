/*
 * Serves a GET route that finds the tenant database by the "email" parameter and returns every EDC
 * row mapped to a model, or 404 when no database is found.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

/** GET handler: responds with all EDC entries of the tenant identified by the "email" parameter. */
internal class RoutesInstallRoutesClosure8x3x72x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // The !! throws if the route supplies no "email" parameter.
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            call.respond(db.edcDao().selectAllList().map { it.toModel() })
        }
    }
}
