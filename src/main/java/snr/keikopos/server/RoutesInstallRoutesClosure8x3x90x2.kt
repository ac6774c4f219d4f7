/*
 * Takes a batch of AkunHeader rows for one tenant, found through the email parameter.
 * siapkanEntitiesAmanDenganLaporan splits the rows into accepted and rejected ones, and the
 * accepted ones are stored.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.AkunHeaderModel
import snr.keikopos.models.toEntity

// ============================================================
// POST — terima list AkunHeaderModel, simpan yang lolos pengecekan per entity
// ============================================================
class RoutesInstallRoutesClosure8x3x90x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // An unknown email ends the request with 404 before the body is read.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            try {
                val payload = call.receive<List<AkunHeaderModel>>()
                val entitiesFromClient = payload.map { it.toEntity() }

                // Rows are matched by id. When the tombstone id is not numeric, the entity keeps
                // its own id.
                val hasil = db.siapkanEntitiesAmanDenganLaporan(
                    tabel       = "AkunHeader",
                    entities    = entitiesFromClient,
                    kunci       = { listOf("id" to it.id.toString()) },
                    idDari      = { it.id.toString() },
                    salinDariTombstone = { e, baru -> e.copy(id = baru.id.toIntOrNull() ?: e.id) },
                    versiDari   = { it.rowVersion }
                )

                // One timestamp is taken for the whole batch, so every accepted row gets the same
                // rowVersion in place of the client's value.
                val sekarang = System.currentTimeMillis()
                hasil.diterima.forEach { db.akunHeaderDao().upsert(it.copy(rowVersion = sekarang)) }

                call.respondBatchPush(hasil.diterima.size, hasil.ditolak)
            } catch (e: Exception) {
                e.printStackTrace()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving AkunHeader Batch: ${e.message}")
            }
        }
    }
}
