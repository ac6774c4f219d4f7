/*
 * Answers a route call with the bound device for a hardware id, or 404 when the tenant or the
 * device is missing.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toModel

// Looks up a bound device by hardware id in the tenant database that belongs to the given email.
internal class RoutesInstallRoutesClosure8x3x84x6(private val registryService: RegistryService) :
    suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        // The !! makes a missing path parameter throw NullPointerException rather than respond.
        val email = context.call.parameters["email"]!!
        val hardwareId = context.call.parameters["hardwareId"]!!

        val db = registryService.getTenantDb(email) ?: run {
            context.call.respond(HttpStatusCode.NotFound)
            // Returning ends invoke after the 404, so no second response is sent.
            return
        }

        val entity = db.boundedDeviceDao().selectByHardwareId(hardwareId)
        if (entity != null) {
            context.call.respond(toModel(entity))
        } else {
            // Same status as an unknown tenant, so callers cannot tell the two cases apart.
            context.call.respond(HttpStatusCode.NotFound)
        }
    }
}
