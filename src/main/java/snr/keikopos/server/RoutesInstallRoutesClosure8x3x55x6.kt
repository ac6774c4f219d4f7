/*
 * Accepts one pushed supplier for the tenant named by the "email" path parameter. Stale versions
 * are set aside, and the rest are matched to stored rows by "kode". Each accepted row is merged
 * with its stored balance and upserted with a fresh rowVersion, and the supplier's debt is then
 * reconciled. The reply reports how many rows were accepted, and lists both the rejected and the
 * stale ones.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.RekonsiliasiSaldoPihak
import snr.keikopos.db.dao.gabungSaldoSupplier
import snr.keikopos.db.dao.pisahkanBasiKoreksiPihak
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x55x6(
    private val reg: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The assertion throws if "email" is missing, while an unknown tenant ends in 404.
            val email = call.parameters["email"]!!
            val db = reg.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound); return
            }
            val model  = call.receive<SupplierModel>()
            // Stale rows (basi) are never written but are returned among the rejected.
            val (segar, basi) = pisahkanBasiKoreksiPihak(
                db, "Supplier", listOf(model.toEntity()),
                { it.id }, { it.rowVersion }, RoutesInstallRoutesClosure8x3x55x6x3(db))
            // A supplier matching by "kode" takes the stored id and is reset to isDeleted 0.
            val hasil  = db.siapkanEntitiesAmanDenganLaporan(
                "Supplier", segar,
                kunci      = { listOf("kode" to it.kode) },
                idDari     = { it.id },
                salinDariTombstone = { e, t -> e.copy(id = t.id, isDeleted = 0) },
                versiDari  = { it.rowVersion })
            // Taken once, so every row accepted in this push shares one rowVersion.
            val waktu = System.currentTimeMillis()
            // gabungkan saldo dengan baris tersimpan, lalu rekonsiliasi hutang supplier
            hasil.diterima.forEach { terima ->
                val lama = db.supplierDao().selectById(terima.id)
                val gabung = gabungSaldoSupplier(lama, terima)
                db.supplierDao().upsert(
                    gabung.copy(rowVersion = waktu, isSynced = RegistryService.isSyncedMasukHost(email)))
                // Runs after the upsert, so reconciliation sees the merged row for this kode.
                RekonsiliasiSaldoPihak.supplier(db.supplierDao(), db.beliDao(), gabung.kode)
            }
            call.respondBatchPush(hasil.diterima.size, hasil.ditolak + basi)
        }
    }
}
