/*
 * Handles a back-office request that soft-deletes one Biaya row. It finds the store database from
 * the trimmed request email, loads the row by id, and writes it back flagged deleted and unsynced.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Soft-deletes a Biaya row: marks it deleted and bumps its row version. */
internal class BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x11(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val req = call.receive<BoIdRequest>()
        val db = tenant(registryService, req.email.trim()) ?: run {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }

        // A missing id answers 404 before anything is written.
        val entity = db.biayaDao().selectById(req.id) ?: run {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Biaya tidak ditemukan"))
            return
        }

        // The new rowVersion is the larger of the clock and the old version plus one, so it always
        // rises: an old 5000 with a clock of 4000 gives 5001.
        db.biayaDao().upsert(entity.copy(rowVersion = System.currentTimeMillis().coerceAtLeast(entity.rowVersion + 1L), isDeleted = 1, isSynced = 0))
        call.respond(BoAksiResponse(true, "Biaya dihapus"))
    }
}
