/*
 * Applies a purchase-return push to one tenant's database, chosen by the email path parameter, and
 * answers with a success map or an error.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.ReturBeliTransactionDto

internal class RoutesInstallRoutesClosure8x3x77x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // An unknown email returns 404 before the request body is read.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            try {
                val dto = call.receive<ReturBeliTransactionDto>()
                // The host flag is looked up on every request and handed to the apply step.
                val isMasukOwner = RegistryService.isSyncedMasukHost(email)
                terapkanPushReturBeli(db, dto, isMasukOwner)
                call.respond(HttpStatusCode.OK, mapOf("status" to "success"))
            } catch (e: Exception) {
                e.printStackTrace()
                call.respond(HttpStatusCode.InternalServerError, "Error saving ReturBeli: ${e.message}")
            }
        }
    }
}
