/*
 * Saves one ProductionReturn into the database of the tenant named by the email parameter,
 * replying 404, 200 with a success map, or 500 with the error text.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.ProductionReturnModel
import snr.keikopos.models.toEntity

/**
 * Serves as a route handler lambda, so invoke runs once per request.
 */
class RoutesInstallRoutesClosure8x3x102x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // The !! is outside the try, so a missing email parameter never reaches the 500 reply
            // below.
            val email = call.parameters["email"]!!
            // Unknown tenant: answer 404 without reading the body
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            try {
                val incoming = call.receive<ProductionReturnModel>()
                val dao = db.productionReturnDao()
                // Server time replaces any lastUpdated the client sent.
                val entity = incoming.toEntity().copy(lastUpdated = System.currentTimeMillis())
                dao.upsert(entity)
                call.response.status(HttpStatusCode.OK)
                call.respond(mapOf("status" to "success"))
            } catch (e: Exception) {
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving ProductionReturn: ${e.message}")
            }
        }
    }
}
