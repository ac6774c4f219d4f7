/*
 * Handles a push of a single HakAkses record for the tenant named by the email path parameter. The
 * request is authorized and the tenant database is looked up. The body is then converted to an
 * entity and screened by siapkanEntitiesAmanDenganLaporan, after which accepted rows are upserted
 * and a batch-push report is returned.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x31(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // Authorization runs before the tenant lookup, so a failed check answers 401 whether
            // or not the tenant exists.
            if (!requireValidAuth(call, email)) {
                call.respond(HttpStatusCode.Unauthorized)
                return
            }
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val item = call.receive<HakAksesModel>()
            val list = listOf(item.toEntity())

            // Rows are matched on level, and the copy lambda returns its first argument carrying
            // the second argument's id.
            val hasil = db.siapkanEntitiesAmanDenganLaporan(
                tabel = "HakAkses",
                entities = list,
                kunci = { listOf("level" to it.level) },
                idDari = { it.id },
                salinDariTombstone = { l, m -> l.copy(id = m.id) },
                versiDari = { it.rowVersion }
            )

            // Accepted rows get a fresh version stamp and the sync flag for this tenant before being stored
            val sekarang = System.currentTimeMillis()
            for (benar in hasil.diterima) {
                db.hakAksesDao().upsert(
                    benar.copy(
                        rowVersion = sekarang,
                        isSynced = RegistryService.isSyncedMasukHost(email)
                    )
                )
            }
            // Reports the accepted count together with the rejected entries.
            call.respondBatchPush(hasil.diterima.size, hasil.ditolak)
        }
    }
}
