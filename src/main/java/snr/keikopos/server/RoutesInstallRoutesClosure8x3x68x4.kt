/*
 * Handles a pushed batch of user rows for one tenant. It looks up the tenant database from the
 * email path parameter and answers 404 when there is none. Otherwise
 * siapkanEntitiesAmanDenganLaporan matches the decoded users by userId and returns diterima and
 * ditolak lists. The diterima rows get a new rowVersion and an isSynced flag, then
 * syncUsersWithTriggers writes them through the user DAO. The reply gives the diterima count and
 * the ditolak rows.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.syncUsersWithTriggers
import snr.keikopos.models.UsersModel
import snr.keikopos.models.toEntity

// ============================================================================================
// HANDLER USERS
// ============================================================================================

internal class RoutesInstallRoutesClosure8x3x68x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val email = call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
        if (db == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }
        val list = call.receive<List<UsersModel>>()
        // Split incoming rows into accepted and rejected ones, resolving ids of locked rows
        val hasil = db.siapkanEntitiesAmanDenganLaporan(
            "Users", list.map { it.toEntity() },
            { listOf("userId" to it.userId) },
            { it.id },
            { e, t -> e.copy(id = t.id) },
            { it.rowVersion }
        )
        // One timestamp is read once here, so every row in the batch gets the same rowVersion.
        val sekarang = System.currentTimeMillis()
        syncUsersWithTriggers(
            hasil.diterima.map {
                // The isSynced value depends only on the email, so all rows in the batch get the
                // same flag.
                it.copy(rowVersion = sekarang, isSynced = RegistryService.isSyncedMasukHost(email))
            },
            db.userDao()
        )
        call.respondBatchPush(hasil.diterima.size, hasil.ditolak)
    }
}
