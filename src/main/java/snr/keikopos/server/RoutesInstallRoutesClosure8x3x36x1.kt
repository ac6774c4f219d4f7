/*
 * Handles a batch push of ResepHead rows for one tenant. It checks auth for the email path
 * parameter and finds that tenant's database. Each received model is stamped with a row version
 * and sync flag, and ids are resolved by noResep. The accepted rows are upserted and accepted and
 * rejected results are reported.
 */
package snr.keikopos.server

import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.ResepHeadModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x36x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) = with(routingContext) {
        // A missing email parameter makes !! throw before the auth check runs.
        val email = call.parameters["email"]!!
        if (!requireValidAuth(call, email)) {
            call.respond(io.ktor.http.HttpStatusCode.Unauthorized)
            return
        }

        // When no tenant database exists, the request body is never read.
        val db = registryService.getTenantDb(email) ?: run {
            call.respond(io.ktor.http.HttpStatusCode.NotFound)
            return
        }

        val incoming = call.receive<List<ResepHeadModel>>()
        val entities = incoming.map {
            // currentTimeMillis is called per item, so rows in one batch may get different row
            // versions.
            it.toEntity().copy(rowVersion = System.currentTimeMillis(), isSynced = RegistryService.isSyncedMasukHost(email))
        }

        // Resolve ids against existing rows keyed by noResep before upserting
        val hasilResep =
            db.siapkanEntitiesAmanDenganLaporan(
                tabel = "ResepHead",
                entities = entities,
                kunci = { entity -> listOf("noResep" to entity.noResep) },
                idDari = { it.id },
                salinDariTombstone = { item, locked -> item.copy(id = locked.id) }
            )
        // Only accepted entities are written, one upsert each.
        hasilResep.diterima.forEach {
            db.resepHeadDao().upsert(it)
        }

        // The accepted entry is sent as a count, while ditolak is passed on exactly as returned.
        call.respondBatchPush(
            diterima = hasilResep.diterima.size,
            ditolak = hasilResep.ditolak
        )
    }
}
