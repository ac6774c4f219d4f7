/*
 * Resolves the tenant database from the email route parameter, then looks up the device by
 * deviceId and responds with its toModel() form; an unknown tenant or device yields 404.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toModel

class RoutesInstallRoutesClosure8x3x84x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        val deviceId = context.call.parameters["deviceId"]!!

        val tenantDb = registryService.getTenantDb(email)
        // Returning early keeps the device query from running when no tenant matches.
        if (tenantDb == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }

        val device = tenantDb.boundedDeviceDao().selectByDeviceId(deviceId)
        if (device != null) {
            // The stored entity is converted with toModel() before it is sent.
            context.call.respond(device.toModel())
        } else {
            context.call.respond(HttpStatusCode.NotFound)
        }
    }
}
