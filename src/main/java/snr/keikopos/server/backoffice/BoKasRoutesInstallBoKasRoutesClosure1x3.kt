/*
 * Soft-deletes one cash-in row for a back-office request: the body's email picks the tenant
 * database, its id picks the row, and the row is saved back marked deleted and unsynced.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Hapus kas masuk (soft delete).
 *
 * Baris dicari lewat `id`, lalu disimpan ulang dengan `isDeleted=true`,
 * flag sinkron direset, dan `rowVersion` dinaikkan.
 */
class BoKasRoutesInstallBoKasRoutesClosure1x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(call: RoutingContext) {
        val req = call.call.receive<BoIdRequest>()
        // A null result means no store database exists for the email, so the request ends with 404
        // before any DAO is touched.
        val db = tenant(registryService, req.email)
        if (db == null) {
            call.call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val baris = db.kasMasukDao().selectById(req.id)
        if (baris == null) {
            call.call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Kas masuk tidak ditemukan"))
            return
        }
        // rowVersion takes the larger of the clock and the old value plus one, so it always rises:
        // old 5000 at clock 4000 gives 5001.
        db.kasMasukDao().upsert(
            baris.copy(
                rowVersion = maxOf(System.currentTimeMillis(), baris.rowVersion + 1),
                isDeleted = 1,
                isSynced = 0,
            )
        )
        call.call.respond(BoAksiResponse(true, "Kas masuk dihapus"))
    }
}
