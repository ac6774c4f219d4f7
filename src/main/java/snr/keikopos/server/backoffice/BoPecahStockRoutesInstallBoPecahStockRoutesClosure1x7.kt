/*
 * Restores a soft-deleted stock split for one shop by checking the email and noTrx inputs, finding
 * the shop database and loading the split header. A write transaction with a new row version runs
 * only when the header is marked deleted, and any failed check replies at once.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Handler POST yang mengaktifkan kembali pecah stok yang sudah dihapus (soft delete).
 */
internal class BoPecahStockRoutesInstallBoPecahStockRoutesClosure1x7(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = emailPbDariCall(call)
            val noTrx = call.parameters["noTrx"]?.trim().orEmpty()
            // Trim plus orEmpty turns a missing or whitespace-only value into blank, so both are
            // rejected here.
            if (email.isBlank() || noTrx.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "email dan noTrx wajib diisi"))
                return
            }
            val db = tenant(registryService, email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val pecahStockDao = db.pecahStockDao()
            // Because also is inline, this return leaves invoke itself, so the !! only sees a
            // non-null header.
            val head = pecahStockDao.selectHeadByNoTrx(noTrx).also { entity ->
                if (entity == null) {
                    call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Pecah stok tidak ditemukan"))
                    return
                }
            }!!
            // An already active record gets a success reply with no write.
            if (head.isDeleted == 0) {
                call.respond(BoAksiResponse(true, "Pecah stok sudah aktif"))
                return
            }
            // Versi baris baru harus selalu lebih besar dari versi sebelumnya.
            val v = maxOf(System.currentTimeMillis(), head.rowVersion + 1L)
            dalamTransaksiTulis(db, BoPecahStockRoutesInstallBoPecahStockRoutesClosure1x7x1(db, noTrx, email, head, v))
            call.respond(BoAksiResponse(true, "Pecah stok $noTrx dipulihkan"))
        }
    }
}
