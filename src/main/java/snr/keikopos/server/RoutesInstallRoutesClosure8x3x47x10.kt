/*
 * Upserts one Barang for the tenant named by the email path parameter: the body is matched to
 * existing rows by kode, a match on a deleted row takes that row's id and is undeleted, and the
 * accepted rows are written and counted in a batch-push reply.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BarangModel
import snr.keikopos.models.toEntity

/**
 * Barang upsert for a tenant; replies with a batch-push report.
 */
internal class RoutesInstallRoutesClosure8x3x47x10(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.parameters["email"]!!
        // An unknown tenant gets 404 before the body is read.
        val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
        val incoming = call.receive<BarangModel>().toEntity()

        val report = db.siapkanEntitiesAmanDenganLaporan(
            tabel = "Barang",
            entities = listOf(incoming),
            kunci = { listOf("kode" to it.kode) },
            idDari = { it.id },
            salinDariTombstone = { e, baris -> e.copy(id = baris.id, isDeleted = 0) },
            versiDari = { it.rowVersion }
        )
        // One timestamp is shared as rowVersion by every accepted row.
        val now = System.currentTimeMillis()
        for (b in report.diterima) {
            db.barangDao().upsert(b.copy(rowVersion = now, isSynced = RegistryService.isSyncedMasukHost(email)))
        }
        // Only accepted rows are counted; rejections pass through unchanged.
        call.respondBatchPush(report.diterima.size, report.ditolak)
    }
}
