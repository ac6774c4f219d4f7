/*
 * Handles one request as a Ktor route function: it resolves a tenant database from the email path
 * parameter, then reads a BiayaOperasionalTransactionDto body and upserts its entry. A missing
 * tenant gets 404, and any failure in receiving or saving gets 500.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BiayaOperasionalTransactionDto
import snr.keikopos.models.toEntity

// Route handler that saves a BiayaOperasional entry into the tenant database for the given email.
class RoutesInstallRoutesClosure8x3x73x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // A missing parameter throws here, before the try block, so it never reaches the 500
            // handler below.
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if (db != null) {
                try {
                    val payload = call.receive<BiayaOperasionalTransactionDto>()
                    // rowVersion is overwritten with the current epoch milliseconds, so the stored
                    // row never keeps the value sent by the client.
                    db.biayaOperasionalDao().upsert(
                        payload.entry.toEntity().copy(rowVersion = System.currentTimeMillis(), isSynced = RegistryService.isSyncedMasukHost(email))
                    )
                    call.response.status(HttpStatusCode.OK)
                    call.respond(mapOf("status" to "success"))
                } catch (e: Exception) {
                    e.printStackTrace()
                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond("Error saving BiayaOperasional: ${e.message}")
                }
            } else call.respond(HttpStatusCode.NotFound)
        }
    }
}
