/*
 * Looks up the tenant database for the email path parameter and answers 404 when there is none.
 * Otherwise it stamps each received note with the current time as its row version and a sync flag
 * derived from the email, upserts them all, and answers 200.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.OrderItemNoteModel
import snr.keikopos.models.toEntity

/**
 * POST handler that upserts the posted order item notes into the tenant database of the given email.
 */
class RoutesInstallRoutesClosure8x3x9x1(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // Responding ends the handler here, so the request body is never read for unknown
            // tenants.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val items = call.receive<List<OrderItemNoteModel>>()
            db.orderItemNoteDao().upsertAll(items.map { it.toEntity().copy(rowVersion = System.currentTimeMillis(), isSynced = RegistryService.isSyncedMasukHost(email)) })
            call.respond(HttpStatusCode.OK)
        }
    }
}
