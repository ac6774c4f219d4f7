/*
 * Handles a backoffice request to remove a pecah stok record by checking the input, resolving the
 * store database from the email, loading the header by noTrx, and passing the write to
 * dalamTransaksiTulis. Each failed check sends BoAksiResponse(false, ...) and returns, so only a
 * found, not-yet-deleted header reaches the write.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

internal class BoPecahStockRoutesInstallBoPecahStockRoutesClosure1x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val req = call.receive<BoPecahAksiRequest>()
        // Both fields are trimmed first, so whitespace-only input counts as blank and " TRX1 " is
        // looked up as "TRX1".
        val email = req.email.trim()
        val noTrx = req.noTrx.trim()
        if (email.isBlank() || noTrx.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(BoAksiResponse(false, "email dan noTrx wajib diisi"))
            return
        }
        val db = tenant(registryService, email) ?: run {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val head = db.pecahStockDao().selectHeadByNoTrx(noTrx) ?: run {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Pecah stok tidak ditemukan"))
            return
        }
        // An already-deleted header gets a success reply with no write, so repeating the request
        // changes nothing.
        if (head.isDeleted != 0) {
            call.respond(BoAksiResponse(true, "Pecah stok sudah dalam status terhapus"))
            return
        }
        // New row version must be newer than both the clock and the stored version
        val versi = maxOf(System.currentTimeMillis(), head.rowVersion + 1L)
        // Example: stored version 5000 with clock 4000 gives versi 5001.
        dalamTransaksiTulis(db, BoPecahStockRoutesInstallBoPecahStockRoutesClosure1x6x1(db, noTrx, email, head, versi))
        call.respond(BoAksiResponse(true, "Pecah stok $noTrx dihapus"))
    }
}
