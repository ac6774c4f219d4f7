/*
 * Serves a tenant sync request: it checks auth for the path email, opens that tenant's database
 * and responds with ProductionJaminan rows after a given version.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.models.toModel

/**
 * Sends the tenant's ProductionJaminan records newer than the `lastVersion` query parameter.
 */
class RoutesInstallRoutesClosure8x3x101x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            if (!call.requireValidAuth(email)) {
                call.respond(HttpStatusCode.Unauthorized)
                return
            }
            // A missing or non-numeric value such as "abc" becomes 0L.
            val lastVersion = call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L
            // An unknown tenant gets 404 and the handler ends there.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)

            try {
                val dao = db.productionJaminanDao()
                val entities = dao.selectAfter(lastVersion)
                val models = entities.map { it.toModel() }
                call.respond(models)
            } catch (e: Exception) {
                // The status is set first so the error text goes out as a 500.
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error syncing ProductionJaminan: ${e.message}")
            }
        }
    }
}
