/*
 * Reads a UsersModel for the tenant found by email (404 if none), runs it through
 * siapkanEntitiesAmanDenganLaporan, upserts the rows in hasil.diterima and reports their count
 * with hasil.ditolak.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.UsersModel
import snr.keikopos.models.toEntity

// Route handler that receives a user, filters it through the upsert guard and stores the accepted rows.
internal class RoutesInstallRoutesClosure8x3x68x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
            ?: return context.call.respond(HttpStatusCode.NotFound)
        // The body is parsed only after the tenant check, so an unknown tenant gets 404 without
        // its body being read.
        val model = context.call.receive<UsersModel>()

        // The lambdas supply the match key (userId), the row id, a copy that takes the id of an
        // existing row, and the rowVersion field.
        val hasil = db.siapkanEntitiesAmanDenganLaporan(
            "Users",
            listOf(model.toEntity()),
            { listOf("userId" to it.userId) },
            { it.id },
            { e, t -> e.copy(id = t.id) },
            { it.rowVersion }
        )

        // One timestamp is taken for the whole request, so every row stored here gets the same
        // rowVersion.
        val sekarang = System.currentTimeMillis()
        hasil.diterima.forEach {
            db.userDao().upsert(
                it.copy(isSynced = RegistryService.isSyncedMasukHost(email), rowVersion = sekarang)
            )
        }

        context.call.respondBatchPush(hasil.diterima.size, hasil.ditolak)
    }
}
