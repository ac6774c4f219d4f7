/*
 * Returns every biaya row of the tenant named by the email path parameter, mapped to models, or
 * 404 when no tenant database exists for that email.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x69x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val call     = routingContext.call
        val email    = call.parameters["email"]!!
        val tenantDb = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
        call.respond(tenantDb.biayaDao().selectAllList().map { it.toModel() })
    }
}
