/*
 * Handles one request for the tenant named by the email parameter: it finds that tenant's
 * database, decodes the body as a ReturJualTransactionDto and passes it to terapkanPushReturJual
 * with the tenant's sync flag, then replies with a status.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.ReturJualTransactionDto

class RoutesInstallRoutesClosure8x3x76x4 (
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(post: RoutingContext) {
        val email = post.call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
        
        // A tenant without a database gets 404, and its body is never read.
        if (db != null) {
            try {
                val dto = post.call.receive<ReturJualTransactionDto>()
                // This flag is read from RegistryService's companion function, not from the
                // injected instance.
                val isSyncedKeMasukService = RegistryService.isSyncedMasukHost(email)
                
                terapkanPushReturJual(db, dto, isSyncedKeMasukService)
                
                post.call.response.status(HttpStatusCode.OK)
                post.call.respond(mapOf("status" to "success"))
            } catch (e: Exception) {
                e.printStackTrace()
                post.call.response.status(HttpStatusCode.InternalServerError)
                post.call.respond("Error saving ReturJual: ${e.message}")
            }
        } else {
            post.call.respond(HttpStatusCode.NotFound)
        }
    }
}
