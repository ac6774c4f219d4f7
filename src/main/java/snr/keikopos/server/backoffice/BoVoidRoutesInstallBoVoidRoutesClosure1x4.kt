/*
 * Restores a soft-deleted note: reads the request and noTrx, resolves the store database from the
 * email, loads the note head and, only when it is marked deleted, runs the restore through
 * dalamTransaksiTulis. A missing database or note gives 404.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/** Pulihkan (undo void) nota soft-delete. Mutasi lewat DB toko. */
internal class BoVoidRoutesInstallBoVoidRoutesClosure1x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoVoidRequest>()
            val noTrx = call.parameters["noTrx"]?.trim().orEmpty()
            val db = tenant(registryService, req.email)
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(success = false, message = "Database toko tidak ditemukan"))
                return
            }
            val head = db.beliDao().selectHeadByNoTrx(noTrx)
            if (head == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(success = false, message = "Nota tidak ditemukan: $noTrx"))
                return
            }
            // Any value other than 0 counts as deleted, so a repeat restore on a live note still
            // reports success without writing, which makes retries harmless.
            if (head.isDeleted == 0) {
                call.respond(BoAksiResponse(success = true, message = "Nota sudah hidup: $noTrx"))
                return
            }

            val synced = RegistryService.isSyncedMasukHost(req.email)
            // The sync flag is read before the write and passed in with the head and request; if
            // this call throws, no success response is sent.
            dalamTransaksiTulis(db, BoVoidRoutesInstallBoVoidRoutesClosure1x4x1(db, head, synced, noTrx, req))
            call.respond(BoAksiResponse(success = true, message = "Nota $noTrx dipulihkan"))
        }
    }
}
