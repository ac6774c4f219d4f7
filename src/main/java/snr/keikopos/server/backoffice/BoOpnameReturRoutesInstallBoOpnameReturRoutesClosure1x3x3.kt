/*
 * Validates the request, resolves the tenant database from the email, loads the return head by
 * transaction number, and returns early if it is already flagged deleted. Otherwise the deletion
 * runs inside a write transaction through a separate closure object, and the supplier balance is
 * refreshed only after that call returns.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * POST handler that soft-deletes a purchase return ("retur beli") for a tenant
 * and then refreshes the supplier balance.
 */
internal class BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x3x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoReturAksiRequest>()
            val email = req.email.trim()
            val noTrx = req.noTrx.trim()
            // Both fields are trimmed first, so whitespace-only values also get 400.
            if (email.isBlank() || noTrx.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoAksiResponse(false, "email dan noTrx wajib diisi"))
                return
            }
            // A null tenant lookup ends with 404 before any DAO is touched.
            val tenantDb = installBoOpnameReturRoutesTenant(registryService, email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val head = tenantDb.returBeliDao().selectHeadByNoTrx(noTrx) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Retur tidak ditemukan"))
                return
            }
            // Already deleted: report success without touching the data again.
            if (head.isDeleted != 0) {
                call.respond(BoAksiResponse(true, "Retur sudah dalam status terhapus"))
                return
            }
            // The head read earlier is passed in, so the closure does not query it again.
            tenantDb.dalamTransaksiTulis(
                BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x3x3x1(tenantDb, noTrx, email, head)
            )
            // The supplier comes from the head loaded before deletion, and the update runs after
            // the transaction call completes.
            perbaruiSaldoSupplier(tenantDb, email, head.supplier)
            call.respond(BoAksiResponse(true, "Retur beli $noTrx dihapus"))
        }
    }
}
