/*
 * Restores a soft-deleted hutang payment for the store tenant resolved from the caller's email.
 * Blank input gets a 400 and a missing tenant or record gets a 404. An already active row returns
 * success without writing. Otherwise the row is rewritten as live inside a write transaction, then
 * the supplier balance is reconciled before replying.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.RekonsiliasiSaldoPihak
import snr.keikopos.db.dao.applyHutangInsertWithTriggers
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/** Restores a soft-deleted debt payment and recomputes the supplier's balance. */
internal class BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x2x6(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailPbDariCall(call)
            val id = call.parameters["id"]?.trim().orEmpty()
            if (email.isBlank() || id.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoAksiResponse(false, "email dan id wajib diisi"))
                return
            }
            val db = installBoHutangPiutangRoutesTenant(registryService, email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val hutangDao = db.hutangDao()
            val item = hutangDao.selectById(id) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Pembayaran tidak ditemukan"))
                return
            }
            // A row that is already active counts as success, so repeated restore calls change
            // nothing.
            if (item.isDeleted == 0) {
                call.respond(BoAksiResponse(true, "Pembayaran sudah aktif"))
                return
            }
            // Keeps rowVersion strictly rising. For example, a clock at 1000 with a stored version
            // of 1500 gives 1501.
            val versi = maxOf(System.currentTimeMillis(), item.rowVersion + 1)
            db.dalamTransaksiTulis {
                val hidup = item.copy(
                    rowVersion = versi,
                    isDeleted = 0,
                    isSynced = RegistryService.isSyncedMasukHost(email),
                )
                // Runs inside the same write transaction, so the revived row and any writes made
                // through the supplier and beli DAOs commit together.
                applyHutangInsertWithTriggers(
                    items = listOf(hidup),
                    hutangDao = db.hutangDao(),
                    supplierDao = db.supplierDao(),
                    beliDao = db.beliDao(),
                )
            }
            // Runs after the transaction commits. A null supplier on the item is passed as an
            // empty string.
            RekonsiliasiSaldoPihak.supplier(db.supplierDao(), db.beliDao(), item.supplier.orEmpty())
            call.respond(BoAksiResponse(true, "Pembayaran ${item.noTrx} dipulihkan"))
        }
    }
}
