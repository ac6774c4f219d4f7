/*
 * Bulk-upserts custom report specs for one tenant: tenant lookup by email, body parse, per-spec
 * stamping, then one upsertAll call.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.CustomReportSpecModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x14x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // Returning 404 here skips reading the request body.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val specs = call.receive<List<CustomReportSpecModel>>()
            // The clock is read once per spec inside map, so specs in one batch may carry
            // different updatedAt values.
            db.customReportSpecDao().upsertAll(
                specs.map { s -> s.toEntity().copy(updatedAt = System.currentTimeMillis(), synced = RegistryService.isSyncedMasukHost(email)) }
            )
            // OK is sent only after upsertAll returns.
            call.respond(HttpStatusCode.OK)
        }
    }
}
