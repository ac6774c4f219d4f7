/*
 * Answers a status request for one tenant. It reads the email path parameter, finds that tenant's
 * database through RegistryService, and replies with the email and the count of tenant info rows.
 * It replies in plain text with 400, 404 or 500 otherwise.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

class RoutesInstallRoutesClosure8x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.parameters["email"] ?: return call.respondText("Missing email", status = HttpStatusCode.BadRequest)
        try {
            val db = registryService.getTenantDb(email)
            if (db == null) {
                return call.respondText("Tenant not found", status = HttpStatusCode.NotFound)
            }
            // Every row is loaded only to be counted, since StatusResponse carries just the size.
            val all = db.tenantInfoDao().selectAll()
            call.respond(StatusResponse(email, all.size))
        } catch (t: Throwable) {
            t.printStackTrace()
            call.respondText("Internal server error: ${t.message}", status = HttpStatusCode.InternalServerError)
        }
    }
}
