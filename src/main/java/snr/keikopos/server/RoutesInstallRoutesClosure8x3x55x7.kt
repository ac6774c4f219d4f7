/*
 * Handles a pushed batch of suppliers for the tenant named by the email path parameter. It drops
 * stale corrections, matches the remaining rows on kode, and merges balances with the stored rows.
 * It then writes them with one shared version stamp, reconciles each accepted supplier's balance
 * against purchases, and reports the accepted and rejected counts.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.RekonsiliasiSaldoPihak
import snr.keikopos.db.dao.gabungSaldoSupplier
import snr.keikopos.db.dao.pisahkanBasiKoreksiPihak
import snr.keikopos.db.dao.syncSuppliersWithTriggers
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toEntity

// Terapkan batch push Supplier ke DB tenant di host ini.
internal class RoutesInstallRoutesClosure8x3x55x7(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The non-null assertion throws if the route has no email parameter.
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            // An unknown tenant gets 404 before the request body is read.
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            val list = call.receive<List<SupplierModel>>()
            // Stale rows in basi are never written, but they are added to the rejected list in the
            // response.
            val (segar, basi) = pisahkanBasiKoreksiPihak(
                db, "Supplier", list.map { it.toEntity() }, SupplierEntity::id,
                SupplierEntity::rowVersion, RoutesInstallRoutesClosure8x3x55x7x4(db)
            )
            // An incoming row matched by kode takes the stored row's id and has isDeleted reset to
            // 0.
            val hasil = db.siapkanEntitiesAmanDenganLaporan("Supplier", segar,
                { listOf("kode" to it.kode) }, SupplierEntity::id, { s, t -> s.copy(id = t.id, isDeleted = 0) }, SupplierEntity::rowVersion)
            // Every row accepted in this batch gets the same rowVersion.
            val sekarang = System.currentTimeMillis()
            // Gabungkan saldo baris lama di DB dengan baris yang diterima (gabungSaldoSupplier).
            val diterimaSupplier = hasil.diterima.map { fresh ->
                val lama = db.supplierDao().selectById(fresh.id); gabungSaldoSupplier(lama, fresh).copy(rowVersion = sekarang, isSynced = RegistryService.isSyncedMasukHost(email)) }
            // The merged rows are written, not the raw accepted ones.
            syncSuppliersWithTriggers(diterimaSupplier, db.supplierDao())
            // Reconciliation runs after the write, so it reads the merged balances.
            for (s in hasil.diterima) RekonsiliasiSaldoPihak.supplier(db.supplierDao(), db.beliDao(), s.kode)
            // The accepted count comes from the prepare step, and the rejected list joins its
            // rejects with the stale rows.
            call.respondBatchPush(hasil.diterima.size, hasil.ditolak + basi)
        }
    }
}
