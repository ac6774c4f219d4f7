/*
 * Handles a request to restore a deleted receivable payment for one tenant store: it checks the
 * email and id, finds the tenant database and the record, then runs the write closure in a write
 * transaction. Afterwards it reconciles the customer's balance and responds.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.RekonsiliasiSaldoPihak
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/** Pulihkan penerimaan piutang terhapus + rekonsiliasi saldo. */
internal class BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x1x6(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val pb = emailPbDariCall(call)
            val id = call.parameters["id"]?.trim().orEmpty()
            // The id is trimmed first, so an id of only spaces is rejected with 400.
            if (pb.isBlank() || id.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "email dan id wajib diisi"))
                return
            }
            // A null tenant database for this email ends the request with 404.
            val db = installBoHutangPiutangRoutesTenant(registryService, pb) ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val item = db.piutangDao().selectById(id)
            if (item == null) {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Penerimaan tidak ditemukan"))
                return
            }
            // An active record gets a success response with no write and no balance
            // reconciliation.
            if (item.isDeleted == 0) {
                call.respond(BoAksiResponse(true, "Penerimaan sudah aktif"))
                return
            }
            // Versi baris harus selalu naik, walau jam sistem mundur.
            val nowMs = maxOf(System.currentTimeMillis(), item.rowVersion + 1L)
            // The timestamp is at least rowVersion plus one: with a clock of 1000 and rowVersion
            // 1500, nowMs is 1501.
            dalamTransaksiTulis(db, BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x1x6x1(pb, item, nowMs, db))
            // Reconciliation runs after the transaction and outside it, and a null customer is
            // passed as an empty string.
            RekonsiliasiSaldoPihak.pelanggan(db.customerDao(), db.jualDao(), item.customer ?: "")
            call.respond(BoAksiResponse(true, "Penerimaan ${item.noTrx} dipulihkan"))
        }
    }
}
