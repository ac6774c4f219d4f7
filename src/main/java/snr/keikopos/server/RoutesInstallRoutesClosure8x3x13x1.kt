/*
 * Bulk-upserts custom reports for one tenant: it finds the tenant database from the email
 * parameter, parses the body, stamps each report and writes them in one upsertAll call.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.CustomReportModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x13x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // An unknown tenant gets 404 before the request body is read.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val reports = call.receive<List<CustomReportModel>>()
            // Each entity gets updatedAt from the clock and synced from isSyncedMasukHost(email).
            db.customReportDao().upsertAll(
                reports.map { r -> r.toEntity().copy(updatedAt = System.currentTimeMillis(), synced = RegistryService.isSyncedMasukHost(email)) }
            )
            call.respond(HttpStatusCode.OK)
        }
    }
}
