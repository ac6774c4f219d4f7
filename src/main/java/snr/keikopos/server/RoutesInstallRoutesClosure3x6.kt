/*
 * Reads a string-valued request body that must hold email, type and expired, updates that
 * subscription through RegistryService, then refreshes the license token and returns the refreshed
 * result.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

// POST handler: updates a user's subscription, then refreshes their license token
internal class RoutesInstallRoutesClosure3x6(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) = with(context) {
        val req = call.receive<Map<String, String>>()

        // A missing field sends 400 with an error, and return@with ends the handler before any
        // service call, so each later check runs only when earlier fields exist.
        val email = req["email"] ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "Email diperlukan"))
            return@with
        }

        val type = req["type"] ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "Type diperlukan"))
            return@with
        }

        val expired = req["expired"] ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "Expired diperlukan"))
            return@with
        }

        registryService.updateSubscription(email, type, expired)
        val result = registryService.refreshLicenseToken(email)

        call.response.status(HttpStatusCode.OK)
        // A null refresh result still answers 200, since the update has already run.
        call.respond(result ?: mapOf("message" to "Subscription updated, but token refresh failed"))
    }
}
