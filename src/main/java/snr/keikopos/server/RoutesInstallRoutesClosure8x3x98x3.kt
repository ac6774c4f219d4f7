/*
 * Saves a batch of production material uses for one tenant. It finds the tenant database from the
 * email path parameter, upserts the posted list and answers with a success map. It answers 500 on
 * failure and 404 for an unknown tenant.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.ProductionMaterialUseModel
import snr.keikopos.models.toEntity

class RoutesInstallRoutesClosure8x3x98x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if (db != null) {
                try {
                    val productionMaterialUses = call.receive<List<ProductionMaterialUseModel>>()
                    val dao = db.productionMaterialUseDao()
                    // Each entity's updatedAt is replaced with the server clock, read once per
                    // item, so timestamps sent by the client are never stored.
                    dao.upsert(productionMaterialUses.map { it.toEntity().copy(updatedAt = System.currentTimeMillis()) })
                    call.response.status(HttpStatusCode.OK)
                    call.respond(
                        message = mapOf("status" to "success")
                    )
                } catch (e: Exception) {
                    // Reached when the body can't be parsed as the model list or when the upsert
                    // throws.
                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond("Error saving ProductionMaterialUse Batch: ${e.message}")
                }
            } else {
                call.respond(HttpStatusCode.NotFound)
            }
        }
    }
}
