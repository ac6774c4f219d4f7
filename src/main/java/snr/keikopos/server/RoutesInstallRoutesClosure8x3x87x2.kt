/*
 * Handles a batch save of account records for the tenant named by the email path parameter. It
 * looks up that tenant's database, reads a JSON list of account models, and converts them to
 * entities. A filter splits them into accepted and rejected. Only accepted rows are upserted, each
 * with a fresh row version, and the response reports both counts.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.AkunModel
import snr.keikopos.models.toEntity

class RoutesInstallRoutesClosure8x3x87x2(private val registryService: RegistryService) :
    suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        context.handle()
    }

    /**
     * 📦 BATCH POST: Menyimpan banyak data akun sekaligus (bulk upsert)
     */
    private suspend fun RoutingContext.handle() {
        // The non-null assertion throws if the email parameter is absent, which happens before the
        // try block, so it never becomes the 500 response below.
        val email = call.parameters["email"]!!
        val db = registryService.getTenantDb(email)

        if (db != null) {
            try {
                val akunModels = call.receive<List<AkunModel>>()
                val entityList = akunModels.map { it.toEntity() }
                
                // Menyaring entitas sebelum disimpan dan menghasilkan laporan diterima/ditolak
                val hasil = db.siapkanEntitiesAmanDenganLaporan(
                    tabel = "Akun",
                    entities = entityList,
                    kunci = { e -> listOf("kodeAkun" to e.kodeAkun) },
                    idDari = { it.kodeAkun },
                    salinDariTombstone = { baru, lama -> baru.copy(serverId = lama.id) },
                    versiDari = { it.rowVersion }
                )

                // The timestamp is read once, so every row saved in this batch gets the same
                // rowVersion.
                val sekarang = System.currentTimeMillis()
                hasil.diterima.forEach { akunYangSiapSimpan ->
                    // Menerapkan versi baru dan tanda sinkronisasi khusus host
                    db.akunDao().upsert(
                        akunYangSiapSimpan.copy(
                            rowVersion = sekarang,
                            isSynced = RegistryService.isSyncedMasukHost(email)
                        )
                    )
                }

                // Mengembalikan laporan standar hasil batch
                call.respondBatchPush(hasil.diterima.size, hasil.ditolak)
            } catch (e: Exception) {
                e.printStackTrace()
                // The status is set first so that the plain-text error message is sent with 500.
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving Akun Batch: ${e.message}")
            }
        } else {
            // An unknown tenant gets an empty 404, and the request body is never read.
            call.respond(HttpStatusCode.NotFound)
        }
    }
}
