package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toEntity
import snr.keikopos.models.ExpedisiModel

// Route handler that accepts a batch of expedition records for the tenant named by the "email" parameter.
internal class RoutesInstallRoutesClosure8x3x6x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The non-null assertion throws when the route carries no "email" parameter.
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email) ?: run {
                // An unknown tenant gets 404, and the return leaves before the request body is
                // read.
                call.respond(HttpStatusCode.NotFound); return
            }
            val batch = call.receive<List<ExpedisiModel>>().map { it.toEntity() }

            // Rows are keyed by "nama", and the merge lambda keeps the first entity but takes the
            // id from the second; the result splits into accepted and rejected rows.
            val hasil = db.siapkanEntitiesAmanDenganLaporan(
                "Expedisi", batch, { listOf("nama" to it.nama) },
                { it.id },
                { e, n -> e.copy(id = n.id) },
                { it.rowVersion },
            )

            // One timestamp is taken up front, so every accepted row in this batch gets the same
            // rowVersion.
            val nowMs = System.currentTimeMillis()
            hasil.diterima.forEach { e ->
                db.expedisiDao().upsert(e.copy(rowVersion = nowMs, isSynced = RegistryService.isSyncedMasukHost(email)))
            }

            // Reports how many rows were accepted, together with the rejected ones.
            call.respondBatchPush(hasil.diterima.size, hasil.ditolak)
        }
    }
}
