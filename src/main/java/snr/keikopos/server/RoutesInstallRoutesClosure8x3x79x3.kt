/*
 * Handles a tenant-scoped batch upload of piutang transactions, with the tenant chosen by the
 * email path parameter. The body is read as a list of DTOs and converted to entities. The entities
 * are stamped and inserted through applyPiutangInsertWithTriggers, with sisaOtoritatifJual run for
 * each jual id both before and after the insert. Then saldoOtoritatifCustomer runs once per
 * customer.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.applyPiutangInsertWithTriggers
import snr.keikopos.models.PiutangTransactionDto
import snr.keikopos.models.toEntity

class RoutesInstallRoutesClosure8x3x79x3(
    private val registryService: RegistryService,
    private val sisaAwalStore: SisaAwalStore
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(ctx: RoutingContext) {
        val email = ctx.call.parameters["email"]!!
        // An unknown tenant gets 404 before the body is read.
        val db = registryService.getTenantDb(email) ?: return ctx.call.respond(HttpStatusCode.NotFound)

        try {
            val text = ctx.call.receive<List<PiutangTransactionDto>>()
            // Unstamped copies, used only to collect jual ids and customers.
            val masukPiutang = text.map { it.entry.toEntity() }
            for (jualId in noFakturDari(masukPiutang) { it.jualId }) sisaOtoritatifJual(db, sisaAwalStore, email, jualId)
            val entities = text.map {
                // The synced flag comes from the tenant's email, and updatedAt is read separately
                // for each entity.
                it.entry.toEntity().copy(updatedAt = System.currentTimeMillis(), synced = RegistryService.isSyncedMasukHost(email))
            }
            applyPiutangInsertWithTriggers(
                piutangList = entities,
                piutangDao = db.piutangDao(),
                customerDao = db.customerDao(),
                jualDao = db.jualDao(),
                isServer = false)
            for (jualId in noFakturDari(masukPiutang) { it.jualId }) sisaOtoritatifJual(db, sisaAwalStore, email, jualId)
            // Null customers are dropped and duplicates are merged, so each customer is recomputed
            // only once.
            for (customer in (masukPiutang.mapNotNull { it.customer }.distinct())) saldoOtoritatifCustomer(db, sisaAwalStore, email, customer)
            ctx.call.response.status(HttpStatusCode.OK)
            ctx.call.respond(mapOf("status" to "success"))
        } catch (e: Exception) {
            e.printStackTrace()
            ctx.call.response.status(HttpStatusCode.InternalServerError)
            ctx.call.respond("Error saving Piutang Batch: ${e.message}")
        }
    }
}
