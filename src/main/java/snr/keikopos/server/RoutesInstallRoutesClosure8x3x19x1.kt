/*
 * Receives a list of GajiBayarSyncDto records for the tenant named by the email path parameter and
 * upserts them into that tenant's database, answering 200 OK, or 404 when no database exists for
 * that email.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.shared.repository.GajiBayarSyncDto
import snr.keikopos.shared.repository.toEntity

class RoutesInstallRoutesClosure8x3x19x1(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(call: RoutingContext) {
        val email = call.call.parameters["email"]!!
        val db = registryService.getTenantDb(email) ?: return call.call.respond(HttpStatusCode.NotFound)
        val list = call.call.receive<List<GajiBayarSyncDto>>()
        // The server clock replaces each row's modified time, and syncedMasukHost is derived from
        // the email rather than taken from the client.
        db.gajiBayarDao().upsert(list.map { dto ->
            dto.toEntity().copy(
                modified = System.currentTimeMillis(),
                syncedMasukHost = RegistryService.isSyncedMasukHost(email)
            )
        })
        call.call.respond(HttpStatusCode.OK)
    }
}
