/*
 * Saves a batch of BiayaOperasional transactions for one tenant: it finds the tenant database from
 * the email path parameter, converts each received DTO entry to an entity, stamps it, and upserts
 * the whole list in one call.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BiayaOperasionalTransactionDto
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x73x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) = with(context) {
        val email = call.parameters["email"]!!
        // Unknown tenants get a 404 before the request body is read.
        val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
        try {
            val dtos = call.receive<List<BiayaOperasionalTransactionDto>>()
            val dao = db.biayaOperasionalDao()
            val entries =
              dtos.map { dto ->
                val entity = dto.entry.toEntity()
                val syncedFromCloud = RegistryService.isSyncedMasukHost(email)
                // Each entity gets the current clock time as its row version and a sync flag taken
                // from the tenant email.
                entity.copy(
                  rowVersion = System.currentTimeMillis(),
                  isSynced = syncedFromCloud,
                )
              }
            dao.upsert(entries)
            call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("status" to "success"))
        } catch (e: Exception) {
            // Any failure while parsing, mapping or upserting becomes a 500 response that carries
            // the exception message.
            e.printStackTrace()
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error saving BiayaOperasional Batch: ${e.message}")
        }
    }
}
