/*
 * Route handler that writes a posted list of production overhead costs to one tenant's database,
 * then answers with a success map, a 500 error text or a 404.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.models.ProductionOverheadCostModel
import snr.keikopos.models.toEntity

// Upserts the posted production overhead costs into the tenant database selected by the "email" parameter.
class RoutesInstallRoutesClosure8x3x103x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing parameter throws here, outside the try block, so this handler never turns
            // it into a 500 reply.
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)

            if (db != null) {
                try {
                    val data = call.receive<List<ProductionOverheadCostModel>>()
                    for (it in data) {
                        // Each row gets its own clock reading at the moment it is upserted, so
                        // rows in one request can carry different times.
                        db.productionOverheadCostDao().upsert(it.toEntity().copy(updatedAt = System.currentTimeMillis()))
                    }
                    call.response.status(HttpStatusCode.OK)
                    call.respond(mapOf("status" to "success"))
                } catch (e: Exception) {
                    // Both a body that fails to parse and a failing DAO call land here.
                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond("Error saving ProductionOverheadCost: ${e.message}")
                }
            } else {
                // An email with no tenant database gets a bare 404 with no body.
                call.respond(HttpStatusCode.NotFound)
            }
        }
    }
}
