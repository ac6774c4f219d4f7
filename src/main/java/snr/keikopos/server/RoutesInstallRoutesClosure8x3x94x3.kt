/*
 * Handles a route that checks auth for the path's email, finds that tenant's database and responds
 * with the rows that dailyUserDao's selectAfter returns for a client-given version, mapped to
 * models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toModel

class RoutesInstallRoutesClosure8x3x94x3(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        // The !! throws if the route supplies no email parameter.
        val email = context.call.parameters["email"]!!
        if (!context.call.requireValidAuth(email)) {
            context.call.respond(HttpStatusCode.Unauthorized)
            return
        }
        // A missing or non-numeric lastVersion falls back to 0, so "abc" becomes 0L.
        val lastVersion = context.call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L
        val tenantDb = registryService.getTenantDb(email)
        // An email with no tenant database gets 404, not an empty list.
        if (tenantDb == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }
        val list = tenantDb.dailyUserDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }
        context.call.respond(list)
    }

}
