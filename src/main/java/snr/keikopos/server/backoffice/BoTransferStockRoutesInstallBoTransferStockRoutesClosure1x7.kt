/*
 * Restores a soft-deleted stock transfer: it validates email and noTrx, resolves the tenant
 * database, loads the transfer head and, if deleted, runs the restore in a write transaction with
 * a new row version. Every outcome is answered with a BoAksiResponse.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/** Restores a soft-deleted stock transfer identified by the `noTrx` path parameter. */
internal class BoTransferStockRoutesInstallBoTransferStockRoutesClosure1x7(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailPbDariCall(call)
            // A missing or whitespace-only noTrx becomes an empty string, so it fails the blank
            // check below.
            val noTrx = call.parameters["noTrx"]?.trim().orEmpty()
            if (email.isBlank() || noTrx.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoAksiResponse(false, "email dan noTrx wajib diisi"))
                return
            }

            // A null result means no database exists for this email, which ends with 404.
            val db = installBoTransferStockRoutesTenant(registryService, email)
                ?: run {
                    call.response.status(HttpStatusCode.NotFound)
                    call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                    return
                }

            val trxDao = db.transferStockDao()
            val head = trxDao.selectHeadByNoTrx(noTrx)
            if (head == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Transfer tidak ditemukan"))
                return
            }
            // A transfer that is already active is reported as success without writing, so
            // repeating the request is harmless.
            if (head.isDeleted == 0) {
                call.respond(BoAksiResponse(true, "Transfer sudah aktif"))
                return
            }

            // New row version must be strictly greater than the current one.
            val nowMillis = System.currentTimeMillis()
            // For example, now 1000 and rowVersion 1500 give 1501, while rowVersion 200 gives
            // 1000.
            val targetVersion = maxOf(nowMillis, head.rowVersion + 1L)
            dalamTransaksiTulis(
                db,
                BoTransferStockRoutesInstallBoTransferStockRoutesClosure1x7x1(db, noTrx, email, head, targetVersion),
            )
            // This is reached only if the transaction call returns without throwing.
            call.respond(BoAksiResponse(true, "Transfer $noTrx dipulihkan"))
        }
    }
}
