/*
 * Handles a route by reading the posted email and asking RegistryService to refresh that tenant's
 * license token, answering 400, 200 or 404.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

// Route handler: refreshes the license token of the tenant named by the posted e-mail.
internal class RoutesInstallRoutesClosure7x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val req = call.receive<Map<String, String>>()
        val email = req["email"]
        // A missing "email" key stops here and the service is never called; an empty string still
        // passes through.
        if (email == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("message" to "Email diperlukan"))
            return
        }
        val result = registryService.refreshLicenseToken(email)
        // A null result means no tenant matched the email, so the handler answers 404.
        if (result != null) {
            call.response.status(HttpStatusCode.OK)
            call.respond(result)
        } else {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(mapOf("message" to "Tenant tidak ditemukan"))
        }
    }
}
