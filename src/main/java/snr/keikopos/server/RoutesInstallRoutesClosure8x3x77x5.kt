/*
 * Looks up the tenant database for the email path parameter and answers 404 when there is none.
 * Otherwise it applies each purchase return in the JSON body through terapkanPushReturBeli, and
 * any exception becomes a 500 carrying its message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.ReturBeliTransactionDto

/**
 * Receives a batch of purchase returns and applies each one to the tenant database.
 */
internal class RoutesInstallRoutesClosure8x3x77x5(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // The !! throws outside the try, so a missing email is not answered by the catch
            // below.
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            try {
                val headers = call.receive<List<ReturBeliTransactionDto>>()

                headers.forEach { header ->
                    val syncedMasukHost = RegistryService.isSyncedMasukHost(email)
                    terapkanPushReturBeli(db, header, syncedMasukHost)
                }

                call.response.status(HttpStatusCode.OK)
                call.respond(mapOf("status" to "success"))
            } catch (e: Exception) {
                e.printStackTrace()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving ReturBeli Batch: ${e.message}")
            }
        }
    }
}
