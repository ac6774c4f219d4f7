/*
 * Serves a Ktor route: finds the tenant database for the email parameter, then returns the bounded
 * device stored under terminalId as a model, or 404 when the tenant or device is missing.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toModel

internal class RoutesInstallRoutesClosure8x3x84x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call       = context.call
        // A missing parameter throws here rather than producing a 404.
        val email      = call.parameters["email"]!!
        val terminalId = call.parameters["terminalId"]!!
        val tenantDb   = registryService.getTenantDb(email)
        if (tenantDb == null) { call.respond(HttpStatusCode.NotFound); return }
        val device = tenantDb.boundedDeviceDao().selectByTerminalId(terminalId)
        if (device != null) call.respond(device.toModel()) else call.respond(HttpStatusCode.NotFound)
    }
}
