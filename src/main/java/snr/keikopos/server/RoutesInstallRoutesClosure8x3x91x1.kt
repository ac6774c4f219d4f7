/*
 * Saves a connected account for the tenant named by the "email" path parameter: it finds that
 * tenant's database, decodes the request body and upserts the record with server-set sync fields.
 * Decode or save failures become a 500 carrying the exception message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.ConnectedAccountModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x91x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        // The !! throws when the parameter is absent, and this sits outside the try, so it never
        // reaches the 500 handler below.
        val hostEmail = call.parameters["email"]!!
        val db = registryService.getTenantDb(hostEmail)
        // An unknown tenant gets 404 before the body is read.
        if (db == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }
        try {
            val model = call.receive<ConnectedAccountModel>()
            val dao = db.connectedAccountDao()
            val entity = model.toEntity()
            // Sync fields are set by the server, not taken from the request body.
            val hostIsSyncedMasuk = RegistryService.isSyncedMasukHost(hostEmail)
            // Both fields overwrite whatever the client sent: rowVersion takes the current
            // wall-clock milliseconds, and isSynced depends only on the host.
            dao.upsert(entity.copy(
                rowVersion = System.currentTimeMillis(),
                isSynced = hostIsSyncedMasuk
            ))
            call.respond(HttpStatusCode.OK, mapOf("status" to "success"))
        } catch (e: Exception) {
            e.printStackTrace()
            call.respond(HttpStatusCode.InternalServerError, "Error saving ConnectedAccount: ${e.message}")
        }
    }
}
