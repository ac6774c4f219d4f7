/*
 * Saves one void-sale record for a tenant: it finds the tenant database from the email path
 * parameter, reads a JualVoidModel from the body, upserts it with a sync flag and timestamp, and
 * answers with a status map or an error.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.JualVoidModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x57x1(
    val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext): Unit = with(routingContext) {
        // This runs before the try, so a missing email throws here rather than producing the 500
        // reply below.
        val email = call.parameters["email"]!!

        // Get the tenant database for this email
        val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)

        try {
            // Receive the data
            val jualVoid = call.receive<JualVoidModel>()

            // Access the DAO and insert the received data
            val dao = db.jualVoidDao()
            // copy replaces whatever isSynced and updatedAt the converted entity held, so the
            // server sets both fields.
            dao.upsert(jualVoid.toEntity().copy(
                isSynced = RegistryService.isSyncedMasukHost(email),
                updatedAt = System.currentTimeMillis()
            ))

            // Respond with success
            call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("status" to "success"))
        } catch (e: Exception) {
            // Any failure in receiving, converting or upserting ends here, and its message goes
            // back to the client.
            e.printStackTrace()
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error saving JualVoid: ${e.message}")
        }
    }
}
