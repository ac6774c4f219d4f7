/*
 * Receives a JSON list of Biaya models for one tenant and has the tenant database split them into
 * accepted and rejected rows, using kode as key, id and rowVersion. It then upserts the accepted
 * rows and reports both outcomes.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BiayaModel
import snr.keikopos.models.toEntity

// Handles a batch push of Biaya rows for the tenant named by the "email" parameter.
internal class RoutesInstallRoutesClosure8x3x69x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            // An unknown tenant gets 404 before the request body is read.
            if (db == null) { call.respond(HttpStatusCode.NotFound); return }

            val biayas = call.receive<List<BiayaModel>>()
            val masukan = biayas.map { it.toEntity() }
            // Rows are matched to stored ones by kode, and the salinDariTombstone hook copies a
            // stored row's id onto the incoming entity.
            val hasil = db.siapkanEntitiesAmanDenganLaporan(
                tabel = "Biaya", entities = masukan,
                kunci = { listOf("kode" to it.kode) },
                idDari = { it.id }, salinDariTombstone = { e, baris -> e.copy(id = baris.id) },
                versiDari = { it.rowVersion })
            // One timestamp is taken per request, so every accepted row gets the same rowVersion.
            val now = System.currentTimeMillis()
            hasil.diterima.forEach {
                db.biayaDao().upsert(it.copy(rowVersion = now, isSynced = RegistryService.isSyncedMasukHost(email)))
            }
            // The reply carries the accepted count and the rejected entries.
            call.respondBatchPush(hasil.diterima.size, hasil.ditolak)
        }
    }
}
