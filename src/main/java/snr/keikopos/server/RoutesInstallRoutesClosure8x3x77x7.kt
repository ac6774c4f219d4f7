/*
 * Undoes the soft delete of one returBeli transaction for a tenant. In a single write transaction
 * it re-applies the stock effect of the detail rows and writes the head back as not deleted. It
 * then replies with a success map.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.applyStockForReturBeliUndelete

class RoutesInstallRoutesClosure8x3x77x7(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val noTrx = call.parameters["noTrx"]!!
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)

            db.dalamTransaksiTulis {
                val head = db.returBeliDao().selectHeadByNoTrx(noTrx) ?: return@dalamTransaksiTulis
                // Only a head marked deleted is restored. A missing or already active head leaves
                // the transaction empty, yet the handler still answers success.
                if (head.isDeleted != 1) return@dalamTransaksiTulis

                val details = db.returBeliDao().selectDetailsByNoTrx(noTrx)
                val now = System.currentTimeMillis()

                applyStockForReturBeliUndelete(details, db.stockDao())

                // rowVersion always moves forward even if the clock lags: with now 1000 and a
                // stored 1500, the new value is 1501.
                db.returBeliDao().upsertHead(
                    head.copy(
                        isDeleted = 0,
                        rowVersion = maxOf(now, head.rowVersion + 1L),
                        isSynced = RegistryService.isSyncedMasukHost(email),
                    )
                )
            }
            call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("status" to "success"))
        }
    }
}
