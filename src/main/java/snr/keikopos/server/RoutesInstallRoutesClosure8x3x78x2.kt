/*
 * Records one hutang entry for the tenant found by the email path parameter, recomputing beli sisa
 * before and after a trigger-driven insert and supplier saldo afterwards. Failures after the
 * tenant lookup become a 500 with the exception message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.applyHutangInsertWithTriggers
import snr.keikopos.models.HutangTransactionDto
import snr.keikopos.models.toEntity

class RoutesInstallRoutesClosure8x3x78x2(
    private val registryService: RegistryService,
    private val sisaAwalStore: SisaAwalStore
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        // A missing email throws here, outside the try, so the error text below is never sent for
        // it.
        val email = context.call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
        // An unknown tenant ends with 404 before the body is read.
        if (db == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }

        try {
            val req = context.call.receive<HutangTransactionDto>()
            // Built from the unstamped DTO only to derive beli ids and suppliers for the
            // recalculations.
            val entries = listOf(req.entry.toEntity())

            // Recalc Authoritative Beli Sisa BEFORE inserts
            noFakturDari(entries) { it.beliId }.forEach { id ->
                sisaOtoritatifBeli(db, sisaAwalStore, email, id)
            }

            // Stamped with the current epoch milliseconds as row version, and the sync flag
            // depends on the email.
            val entity = req.entry.toEntity().copy(
                rowVersion = System.currentTimeMillis(),
                isSynced = RegistryService.isSyncedMasukHost(email)
            )

            // Insert through the trigger pipeline with all DAOs
            applyHutangInsertWithTriggers(listOf(entity), db.hutangDao(), db.supplierDao(), db.beliDao(), false)

            // Sync Authoritative after triggers
            noFakturDari(entries) { it.beliId }.forEach { id ->
                sisaOtoritatifBeli(db, sisaAwalStore, email, id)
            }
            // Null suppliers are dropped, and distinct keeps each one recomputed only once.
            entries.mapNotNull { it.supplier }.distinct().forEach { supplier ->
                saldoOtoritatifSupplier(db, sisaAwalStore, email, supplier)
            }

            context.call.response.status(HttpStatusCode.OK)
            context.call.respond(mapOf("status" to "success"))
        } catch (e: Exception) {
            // This also catches body deserialization failures from receive.
            e.printStackTrace()
            context.call.response.status(HttpStatusCode.InternalServerError)
            context.call.respond("Error saving Hutang: ${e.message}")
        }
    }
}
