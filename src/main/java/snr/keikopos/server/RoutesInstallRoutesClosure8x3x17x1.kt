/*
 * Handles an upload of payroll head records for one tenant. It finds the tenant database by the
 * e-mail path parameter, stamps each record with sync metadata and upserts the batch.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.shared.repository.GajiHeadSyncDto
import snr.keikopos.shared.repository.toEntity

internal class RoutesInstallRoutesClosure8x3x17x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    // Stores the uploaded payroll heads in the tenant database of the given e-mail
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // An unknown tenant gets 404 before the body is read, so nothing is stored.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val heads = call.receive<List<GajiHeadSyncDto>>()
            // The time and flag are evaluated once per element, so records in one batch may carry
            // slightly different timestamps.
            db.gajiDao().upsertHead(heads.map { it.toEntity().copy(
                syncedAt      = System.currentTimeMillis(),
                syncedToCloud = RegistryService.isSyncedMasukHost(email)
            )})
            call.respond(HttpStatusCode.OK)
        }
    }
}
