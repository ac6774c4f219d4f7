/*
 * Receives a batch of ticket items for one tenant. It answers 401 if auth fails and 404 if the
 * tenant has no database. Otherwise it converts each item to an entity, stamps it, upserts the
 * batch and replies 200.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.TicketItemModel
import snr.keikopos.models.toEntity

class RoutesInstallRoutesClosure8x3x41x1(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(call: RoutingContext) {
        val email = call.call.parameters["email"]!!
        if (!call.call.requireValidAuth(email)) {
            return call.call.respond(HttpStatusCode.Unauthorized)
        }

        val db = registryService.getTenantDb(email)

        if (db == null) {
            return call.call.respond(HttpStatusCode.NotFound)
        }

        // The body is read only after both checks pass, so rejected requests never deserialize it.
        // An empty list still reaches upsertAll.
        val ticketItems = call.call.receive<List<TicketItemModel>>()
        // Each item gets its own currentTimeMillis reading, so items in one batch need not share a
        // rowVersion.
        db.ticketItemDao().upsertAll(
            ticketItems.map { it ->
                // Stamp the sync time and the inbound-sync flag for this tenant
                it.toEntity().copy(
                    isSynced = RegistryService.isSyncedMasukHost(email),
                    rowVersion = System.currentTimeMillis()
                )
            }
        )
        call.call.respond(HttpStatusCode.OK)
    }
}
