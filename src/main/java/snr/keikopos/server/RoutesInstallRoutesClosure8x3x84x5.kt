/*
 * Answers a Ktor route with a boolean telling whether the email parameter's tenant database holds
 * any bounded device with the given hardwareId; an unknown tenant gets 404, not false.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure8x3x84x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call       = context.call
        val email      = call.parameters["email"]!!
        val hardwareId = call.parameters["hardwareId"]!!
        val tenantDb   = registryService.getTenantDb(email)
        if (tenantDb == null) { call.respond(HttpStatusCode.NotFound); return }
        val count = tenantDb.boundedDeviceDao().countByHardwareId(hardwareId)
        // A count of 2 gives true; 0 gives false.
        call.respond(count > 0)
    }
}
