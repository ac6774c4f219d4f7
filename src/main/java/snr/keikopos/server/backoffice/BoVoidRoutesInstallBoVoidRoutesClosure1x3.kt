/*
 * Handles a request to void a purchase note. It reads the store email from the request body and
 * the note number from the noTrx parameter, resolves the store database, then loads the note
 * header. A missing store or note ends with 404, and an already-voided note ends with success.
 * Otherwise the void runs inside a write transaction.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/** Void nota pembelian berdasarkan parameter noTrx; perubahan dijalankan di dalam transaksi tulis. */
internal class BoVoidRoutesInstallBoVoidRoutesClosure1x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoVoidRequest>()
            // A missing parameter becomes an empty string, not null, and surrounding spaces are
            // trimmed before the lookup.
            val noTrx = call.parameters["noTrx"]?.trim().orEmpty()
            val db = tenant(registryService, req.email) ?: run {
                // The status is set before respond so the error body is sent with 404.
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan")); return
            }
            val head = db.beliDao().selectHeadByNoTrx(noTrx) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Nota tidak ditemukan: $noTrx")); return
            }
            if (head.isDeleted == 1) {
                // Idempoten: sudah di-void — sukses tanpa efek samping apa pun.
                call.respond(BoAksiResponse(true, "Nota sudah di-void: $noTrx")); return
            }
            // The sync flag is read before the transaction opens and handed into it with the
            // header and request.
            val synced = RegistryService.isSyncedMasukHost(req.email)
            dalamTransaksiTulis(db, BoVoidRoutesInstallBoVoidRoutesClosure1x3x1(db, head, synced, noTrx, req))
            // Reached only after dalamTransaksiTulis returns; if it throws, no success response is
            // sent.
            call.respond(BoAksiResponse(true, "Nota $noTrx di-void"))
        }
    }
}
