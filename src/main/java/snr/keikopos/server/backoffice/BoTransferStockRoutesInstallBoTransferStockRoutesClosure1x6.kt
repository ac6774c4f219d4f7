/*
 * Handles a back-office request to delete a transfer stock document. It validates the trimmed
 * email and noTrx, resolves the tenant database and the transfer head, then passes the write to a
 * separate closure run through dalamTransaksiTulis. Each failed check sends its own status and
 * stops.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/** Marks a transfer stock document of a tenant store as deleted. */
internal class BoTransferStockRoutesInstallBoTransferStockRoutesClosure1x6 internal constructor(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoTransferAksiRequest>()
            // Trimming first means whitespace-only values count as blank below, and the lookups
            // use the cleaned keys.
            val email = req.email.trim()
            val noTrx = req.noTrx.trim()
            if (email.isBlank() || noTrx.isBlank()) {
                call.respond(
                    HttpStatusCode.BadRequest,
                    BoAksiResponse(false, "email dan noTrx wajib diisi"),
                )
                return
            }
            val db = registryService.tenant(email) ?: run {
                call.respond(
                    HttpStatusCode.NotFound,
                    BoAksiResponse(false, "Database toko tidak ditemukan"),
                )
                return
            }
            val head = db.transferStockDao().selectHeadByNoTrx(noTrx) ?: run {
                call.respond(
                    HttpStatusCode.NotFound,
                    BoAksiResponse(false, "Transfer tidak ditemukan"),
                )
                return
            }
            // An already deleted transfer is answered as success with the default 200 status, so
            // repeating the request changes nothing.
            if (head.isDeleted != 0) {
                call.respond(
                    BoAksiResponse(true, "Transfer sudah dalam status terhapus"),
                )
                return
            }
            // The new row version must be newer than both the clock and the stored version.
            val versi = kotlin.math.max(System.currentTimeMillis(), head.rowVersion + 1L)
            // Example: a clock of 1000 and a stored version of 1500 give versi 1501, and the write
            // closure receives db, noTrx, email, head and that versi.
            dalamTransaksiTulis(
                db,
                BoTransferStockRoutesInstallBoTransferStockRoutesClosure1x6x1(db, noTrx, email, head, versi),
            )
            // Reached only if dalamTransaksiTulis returns without throwing.
            call.respond(
                BoAksiResponse(true, "Transfer $noTrx dihapus"),
            )
        }
    }
}
