/*
 * Stores a posted list of ReservasiModel rows in the database of the tenant named by the email
 * path parameter. The instance runs as a suspending route handler: it resolves the tenant
 * database, reads the body, upserts the converted entities in one call and answers 200.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.ReservasiModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x11x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(post: RoutingContext) {
        val email = post.call.parameters["email"]!!
        // An unknown tenant gets 404 and returns before the request body is read.
        val db = registryService.getTenantDb(email) ?: run {
            post.call.respond(HttpStatusCode.NotFound);
            return
        }
        val body = post.call.receive<List<ReservasiModel>>()
        // Stamp each incoming row with the current time and its host-sync flag.
        db.reservasiDao().upsertAll(
            body.map { it.toEntity().copy(
                rowVersion = System.currentTimeMillis(),
                syncedMasukHost = RegistryService.isSyncedMasukHost(email),
            ) }
        )
        post.call.respond(HttpStatusCode.OK)
    }
}
