/*
 * Handles a tenant-deletion request: reads the body as a string map, takes its email entry, asks
 * RegistryService to delete that tenant, and answers with a status plus a one-key JSON map.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class RoutesInstallRoutesClosure3x7(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<Map<String, String>>()
            val email = req["email"]
            // A body without an email key gets 400 before the registry is called.
            if (email == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(mapOf("error" to "Email diperlukan"))
                return
            }
            val deleted = registryService.deleteTenant(email)
            // The boolean from deleteTenant picks the reply: true gives 200, false gives 404, both
            // naming the email.
            if (deleted) {
                call.response.status(HttpStatusCode.OK)
                call.respond(mapOf("message" to "Tenant $email berhasil dihapus"))
            } else {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(mapOf("error" to "Tenant $email tidak ditemukan"))
            }
        }
    }
}
