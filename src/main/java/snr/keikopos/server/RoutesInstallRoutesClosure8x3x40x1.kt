/*
 * Receives a batch of service tickets for the tenant named by the email path parameter. It checks
 * auth, finds that tenant's database, stamps and upserts every ticket, then answers 200.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.ServiceTicketModel
import snr.keikopos.models.toEntity

class RoutesInstallRoutesClosure8x3x40x1(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(call: RoutingContext) {
        val email = call.call.parameters["email"]!!
        // Auth runs before the tenant lookup, so a caller who fails it gets 401 and never learns
        // from a 404 whether that tenant exists.
        if (!call.call.requireValidAuth(email)) {
            return call.call.respond(HttpStatusCode.Unauthorized)
        }

        val db = registryService.getTenantDb(email)

        if (db == null) {
            return call.call.respond(HttpStatusCode.NotFound)
        }

        val tickets = call.call.receive<List<ServiceTicketModel>>()
        // The clock is read once per ticket, so tickets in one batch can get rowVersion values a
        // few milliseconds apart.
        db.serviceTicketDao().upsertAll(
            tickets.map { it ->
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
