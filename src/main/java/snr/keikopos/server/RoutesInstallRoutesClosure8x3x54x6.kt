/*
 * Handles a push of one customer into the tenant database found by the email path parameter, and
 * answers 404 when no such database exists. The model goes through pisahkanBasiKoreksiPihak and
 * then siapkanEntitiesAmanDenganLaporan. Each accepted entity is merged with its stored row,
 * upserted and has its balance recomputed. The reply carries the accepted count and the rejections
 * from both steps.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.RekonsiliasiSaldoPihak
import snr.keikopos.db.dao.gabungSaldoCustomer
import snr.keikopos.db.dao.pisahkanBasiKoreksiPihak
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x54x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            // The body is a single model, so the helpers below get a one-element list.
            val models = call.receive<CustomerModel>()
            val pisah = pisahkanBasiKoreksiPihak(
                db, "Customer", listOf(models.toEntity()),
                { it.id }, { it.rowVersion },
                RoutesInstallRoutesClosure8x3x54x6x3(db)
            )
            // The lambdas supply the key (kode), the id, a copy that takes the matched row's id
            // with isDeleted set to 0, and the rowVersion.
            val hasil = db.siapkanEntitiesAmanDenganLaporan(
                "Customer", pisah.first,
                { listOf("kode" to it.kode) },
                { it.id },
                { e: CustomerEntity, baris -> e.copy(id = baris.id, isDeleted = 0) },
                { it.rowVersion }
            )
            // The time is read once, so every row upserted in this call gets the same rowVersion.
            val sekarang = System.currentTimeMillis()
            for (e in hasil.diterima) {
                val dao = db.customerDao()
                // The stored row may be null, and the merged result is what gets upserted and
                // reconciled, not e.
                val memenangkan = gabungSaldoCustomer(dao.selectById(e.id), e)
                db.customerDao().upsert(
                    memenangkan.copy(
                        rowVersion = sekarang,
                        isSynced = RegistryService.isSyncedMasukHost(email)
                    )
                )
                // Recompute the customer's balance after the merged row is stored.
                RekonsiliasiSaldoPihak.pelanggan(db.customerDao(), db.jualDao(), memenangkan.kode)
            }
            // Rejections from both steps are joined into one list.
            call.respondBatchPush(hasil.diterima.size, hasil.ditolak + pisah.second)
        }
    }
}
