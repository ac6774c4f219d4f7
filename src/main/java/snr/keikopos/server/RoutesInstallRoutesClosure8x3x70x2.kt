/*
 * Accepts one pushed jenis record for a tenant. Once the tenant database is found, the body is
 * passed through siapkanEntitiesAmanDenganLaporan keyed on kode, each accepted entity is upserted,
 * and the reply reports the accepted count and the rejected list.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.JenisModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x70x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            // The body is read only after the tenant check, so a 404 leaves it unread.
            val model = call.receive<JenisModel>()
            logger.info("[Jenis POST] email=$email, id=${model.id}, kode=${model.kode}, nama=${model.nama}")
            val entity = model.toEntity()
            val hasil = db.siapkanEntitiesAmanDenganLaporan(
                tabel = "jenis",
                entities = listOf(entity),
                kunci = { j -> listOf("kode" to j.kode) },
                idDari = { it.id },
                salinDariTombstone = { j, baris -> j.copy(id = baris.id) },
                versiDari = { it.rowVersion }
            )
            // All accepted entities share one server timestamp, which replaces their incoming
            // rowVersion.
            val now = System.currentTimeMillis()
            for (e in hasil.diterima) {
                db.jenisDao().upsert(e.copy(rowVersion = now, isSynced = RegistryService.isSyncedMasukHost(email)))
            }

            call.respondBatchPush(hasil.diterima.size, hasil.ditolak)
        }
    }
}
