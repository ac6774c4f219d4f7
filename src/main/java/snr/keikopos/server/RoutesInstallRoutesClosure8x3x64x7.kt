/*
 * Serves a tenant-scoped route that soft-deletes a purchase head by id and its live details, then
 * reverts their stock; the tenant database is resolved from the email, and an unknown tenant gets
 * 404.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.revertStockForBeliVoid

// Voids a purchase: marks the head and its live details deleted, then reverts the stock they booked.
internal class RoutesInstallRoutesClosure8x3x64x7(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            val id    = call.parameters["id"]!!
            val db    = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound); return
            }
            val head  = db.beliDao().selectHeadById(id)
            if (head != null) {
                val noTrx   = head.noTrx ?: ""
                val details = db.beliDao().selectDetailsByNoTrx(noTrx)
                // Keeps row versions strictly rising even if the clock lags: rowVersion 5000 at
                // time 4000 gives 5001.
                val sekarang = maxOf(System.currentTimeMillis(), head.rowVersion + 1L)
                db.beliDao().upsertHead(
                    head.copy(rowVersion = sekarang, isDeleted = 1, isSynced = RegistryService.isSyncedMasukHost(email))
                )
                // Details already deleted are skipped, so they are neither rewritten nor reverted
                // again.
                val hidup   = details.filter { it.isDeleted == 0 }
                if (hidup.isNotEmpty()) {
                    db.beliDao().upsertDetails(hidup.map {
                        // Each detail gets at least the head's version and stays above its own.
                        it.copy(rowVersion = maxOf(sekarang, it.rowVersion + 1L), isDeleted = 1, isSynced = RegistryService.isSyncedMasukHost(email))
                    })
                    revertStockForBeliVoid(hidup, db.stockDao())
                }
            }
            // Also answers OK when no head matches the id.
            call.respond(HttpStatusCode.OK)
        }
    }
}
