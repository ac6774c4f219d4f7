/*
 * Answers a request for a tenant's bound devices. It finds the tenant database from the email path
 * parameter and responds 404 when none exists. Otherwise it returns every bound device row mapped
 * to its model.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toModel

internal class RoutesInstallRoutesClosure8x3x84x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            // The whole table is read and sent, with no paging or filtering.
            val devices = db.boundedDeviceDao().selectAll()
            call.respond(devices.map { it.toModel() })
        }
    }
}
