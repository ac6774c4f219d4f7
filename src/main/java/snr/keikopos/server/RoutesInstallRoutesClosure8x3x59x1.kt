/*
 * Route handler that resolves the tenant database first, then reads and upserts the body,
 * answering with a success map or a 500 text.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.toEntity

// Saves a posted MopulPostpaid record into the tenant database selected by the "email" path parameter.
class RoutesInstallRoutesClosure8x3x59x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        // The !! throws when "email" is absent, and this sits outside the try, so that failure is
        // not caught here.
        val email = context.call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
        // An unknown tenant gets 404 before the request body is read.
        if (db == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }
        try {
            val model = context.call.receive<MopulPostpaidModel>()
            val dao = db.mopulPostpaidDao()
            // The copy replaces the converted entity's lastUpdated and syncMasuk with the current
            // time and the flag for this email.
            dao.upsert(
                model.toEntity().copy(
                    lastUpdated = System.currentTimeMillis(),
                    syncMasuk = RegistryService.isSyncedMasukHost(email)
                )
            )
            context.call.response.status(HttpStatusCode.OK)
            context.call.respond(mapOf("status" to "success"))
        } catch (e: Exception) {
            // Failures in receive or upsert land here.
            e.printStackTrace()
            context.call.response.status(HttpStatusCode.InternalServerError)
            context.call.respond("Error saving MopulPostpaid: ${e.message}")
        }
    }
}
