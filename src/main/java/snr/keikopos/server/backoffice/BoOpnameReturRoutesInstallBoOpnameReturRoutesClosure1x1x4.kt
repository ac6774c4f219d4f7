/*
 * Handles a back-office request to delete a stock opname: it reads the body, checks that the
 * trimmed email and id are present, finds the store database by email, loads the opname and,
 * unless it is already flagged deleted, runs the change in a write transaction before answering.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

internal class BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x1x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val req = call.receive<BoReturAksiRequest>()
        val email = req.email.trim()
        val id = req.noTrx.trim()

        // Both values are trimmed first, so whitespace-only input also gets 400.
        if (email.isBlank() || id.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(BoAksiResponse(success = false, message = "email dan id wajib diisi"))
            return
        }

        // A null database means no store matched the email, answered with 404.
        val db = installBoOpnameReturRoutesTenant(registryService, email)
        if (db == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(success = false, message = "Database toko tidak ditemukan"))
            return
        }

        val opname = db.stockOpnameDao().selectById(id)
        if (opname == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(success = false, message = "Opname tidak ditemukan"))
            return
        }
        // Idempotent: sudah terhapus, anggap sukses.
        if (opname.isDeleted != 0) {
            call.respond(BoAksiResponse(success = true, message = "Opname sudah dalam status terhapus"))
            return
        }

        // The new version is the current time but at least one above the stored one, so it always
        // increases: stored 5000 with clock 4000 gives 5001.
        val rowVersionBaru = System.currentTimeMillis().coerceAtLeast(opname.rowVersion + 1)
        dalamTransaksiTulis(
            db,
            BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x1x4x1(email, opname, rowVersionBaru, db)
        )
        // Only reached after the transaction call returns.
        call.respond(BoAksiResponse(success = true, message = "Opname ${opname.noTrx} dihapus"))
    }
}
