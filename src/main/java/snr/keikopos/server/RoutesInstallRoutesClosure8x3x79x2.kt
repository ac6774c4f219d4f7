/*
 * Handles a Ktor route that stores one receivable entry for the tenant named by the email path
 * parameter. The tenant database comes from RegistryService. Each invoice the entry references is
 * recomputed through sisaOtoritatifJual both before and after the insert, and the entry's customer
 * is rebalanced afterward, with every step sharing sisaAwalStore. Any exception while reading the
 * body or storing the entry becomes a 500 response.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.applyPiutangInsertWithTriggers
import snr.keikopos.models.PiutangTransactionDto
import snr.keikopos.models.toEntity

/**
 * Simpan satu transaksi piutang ke DB tenant, lalu hitung ulang sisa faktur
 * terkait dan saldo customer yang tersentuh.
 */
internal class RoutesInstallRoutesClosure8x3x79x2(
    private val registryService: RegistryService,
    private val sisaAwalStore: SisaAwalStore
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext): Unit = with(context) {
        val emailParam = call.parameters["email"]!!
        // An unknown tenant gets a 404 and returns before the request body is read.
        val db = registryService.getTenantDb(emailParam) ?: run {
            call.respond(HttpStatusCode.NotFound)
            return
        }
        try {
            val dto = call.receive<PiutangTransactionDto>()

            val incoming = listOf(dto.entry.toEntity())
            for (jualId in noFakturDari(incoming) { it.jualId }) {
                sisaOtoritatifJual(db, sisaAwalStore, emailParam, jualId)
            }

            val entity = dto.entry.toEntity()
            // The result of isSyncedMasukHost becomes the row's synced flag, stamped together with
            // the current time as updatedAt.
            val isKasir = RegistryService.isSyncedMasukHost(emailParam)
            applyPiutangInsertWithTriggers(
                piutangList = listOf(entity.copy(updatedAt = System.currentTimeMillis(), synced = isKasir)),
                piutangDao = db.piutangDao(),
                customerDao = db.customerDao(),
                jualDao = db.jualDao(),
                isServer = false
            )

            for (jualId in noFakturDari(incoming) { it.jualId }) {
                sisaOtoritatifJual(db, sisaAwalStore, emailParam, jualId)
            }
            // distinct recomputes each customer once, and entries without a customer are skipped.
            for (customer in incoming.mapNotNull { it.customer }.distinct()) {
                saldoOtoritatifCustomer(db, sisaAwalStore, emailParam, customer)
            }

            call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("status" to "success"))
        } catch (e: Exception) {
            e.printStackTrace()
            call.response.status(HttpStatusCode.InternalServerError)
            // The exception message is sent back as plain text.
            call.respond("Error saving Piutang: ${e.message}")
        }
    }
}
