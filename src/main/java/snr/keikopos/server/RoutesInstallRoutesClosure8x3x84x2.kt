/*
 * Answers a request by resolving the tenant database for the email route parameter and responding
 * with the count from boundedDeviceDao().countActive(), or 404 when no tenant matches.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class RoutesInstallRoutesClosure8x3x84x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        // If the route supplies no email parameter, !! throws here instead of sending a response.
        val email = context.call.parameters["email"]!!

        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }

        val count = tenantDb.boundedDeviceDao().countActive()
        context.call.respond(count)
    }
}
