/*
 * Reads a JSON list of KasKeluar transactions and upserts them into the tenant database found for
 * the email path parameter. Each item is stamped with the current time and a sync flag. The reply
 * is a success map, a 500 text message on failure, or 404 when no tenant exists.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.KasKeluarTransactionDto
import snr.keikopos.models.toEntity

// Saves a batch of KasKeluar transactions into the tenant database of the given email.
internal class RoutesInstallRoutesClosure8x3x92x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) = with(context) {
        // The !! throws outside the try below, so a missing parameter does not produce the 500
        // text reply.
        val email = call.parameters["email"]!!
        // A null result means no tenant for this email, which leads to the 404 at the end.
        val database = registryService.getTenantDb(email)

        if (database != null) {
            try {
                val batch = call.receive<List<KasKeluarTransactionDto>>()

                // The whole batch goes in one upsert call, but rowVersion is read per item, so
                // items can get different millisecond values.
                database.kasKeluarDao().upsert(
                    batch.map { dto ->
                        dto.entry.toEntity().copy(
                            rowVersion = System.currentTimeMillis(),
                            isSynced = RegistryService.isSyncedMasukHost(email)
                        )
                    }
                )

                call.response.status(HttpStatusCode.OK)
                call.respond(mapOf("status" to "success"))
            } catch (e: Exception) {
                // Both body parsing and upsert failures land here, and the exception message is
                // sent back to the client.
                e.printStackTrace()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving KasKeluar Batch: ${e.message}")
            }
        } else {
            call.respond(HttpStatusCode.NotFound)
        }
    }
}
