/*
 * Stores a batch of KasMasuk transactions in the tenant database found by the "email" path
 * parameter. It answers 404 when no tenant database exists; otherwise it converts each DTO's entry
 * to an entity with a fresh row version and sync flag, upserts them together, and replies OK,
 * turning any exception into a 500.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.KasMasukTransactionDto
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x93x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // Runs before the try block, so a missing parameter throws here instead of producing
            // the 500 reply.
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            try {
                val batch = call.receive<List<KasMasukTransactionDto>>()
                val kasMasukDao = db.kasMasukDao()

                val entities = batch.map { dto ->
                    val entity = dto.entry.toEntity()
                    // Each entity reads the clock separately, so rows in one batch may get equal
                    // or differing row versions.
                    entity.copy(
                        rowVersion = System.currentTimeMillis(),
                        isSynced = RegistryService.isSyncedMasukHost(email)
                    )
                }

                // An empty request list still reaches this upsert and is answered with success.
                kasMasukDao.upsert(entities)
                call.response.status(HttpStatusCode.OK)
                call.respond(mapOf("status" to "success"))
            } catch (e: Exception) {
                e.printStackTrace()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving KasMasuk Batch: ${e.message}")
            }
        }
    }
}
