/*
 * Handles a pushed Jual transaction for one tenant. It finds the tenant database by the email path
 * parameter and answers 404 when none is registered. Otherwise it decodes the request body and
 * passes it to terapkanPushJual, along with the tenant's synced-host flag and the SisaAwalStore.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.JualTransactionDto

internal class RoutesInstallRoutesClosure8x3x56x5(
    private val registryService: RegistryService,
    private val sisaAwalStore: SisaAwalStore,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The route must supply an email parameter; without one, !! throws before the try, so
            // the handler below never sees that error.
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            try {
                val dto = call.receive<JualTransactionDto>()
                val syncedMasukHost = RegistryService.isSyncedMasukHost(email)
                terapkanPushJual(db, dto, syncedMasukHost, sisaAwalStore, email)
                call.response.status(HttpStatusCode.OK)
                call.respond(mapOf("status" to "success"))
            } catch (e: Exception) {
                e.printStackTrace()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving Jual: ${e.message}")
            }
        }
    }
}
