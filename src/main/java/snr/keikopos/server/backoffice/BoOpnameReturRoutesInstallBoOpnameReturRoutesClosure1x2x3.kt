/*
 * Handles a back-office request to delete a sales return: it trims and checks email and noTrx,
 * resolves the store database with tenant, loads the return head, deletes it in a write
 * transaction, then reconciles the customer's balance. Failures answer with a false BoAksiResponse
 * and a 400 or 404 status.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.RekonsiliasiSaldoPihak
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * The instance serves as the route handler itself, since it implements a suspend function type
 * over RoutingContext.
 */
internal class BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x2x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) = context.hapusRetur()

    private suspend fun RoutingContext.hapusRetur() {
        val req = call.receive<BoReturAksiRequest>()
        val email = req.email.trim()
        val noTrx = req.noTrx.trim()
        // Checks run on trimmed values, so whitespace-only input counts as missing.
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
        val dao = db.returJualDao()
        val head = dao.selectHeadByNoTrx(noTrx)
        if (head == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Retur tidak ditemukan"))
            return
        }
        // A nonzero isDeleted flag is answered with true and no work, so repeating the request
        // skips the transaction and reconciliation.
        if (head.isDeleted != 0) {
            call.respond(BoAksiResponse(true, "Retur sudah dalam status terhapus"))
            return
        }
        // The deletion itself runs inside a write transaction
        dalamTransaksiTulis(db, BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x2x3x1(db, noTrx, email, head))
        // Reconciliation runs only after the transaction call returns, using the customer from the
        // head loaded before deletion.
        RekonsiliasiSaldoPihak.pelanggan(db.customerDao(), db.jualDao(), head.customer?.trim().orEmpty())
        call.respond(BoAksiResponse(true, "Retur jual $noTrx dihapus"))
    }
}
