/*
 * Handles a route that reactivates the sales-return record numbered noTrx in the email's tenant
 * database, re-applying its detail lines to stock, and answers 404 for an unknown tenant. The
 * stock update and the head rewrite run in one dalamTransaksiTulis block.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.applyStockForReturJualUndelete

internal class RoutesInstallRoutesClosure8x3x76x7(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val noTrx = call.parameters["noTrx"]!!
            val db = registryService.getTenantDb(email)

            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            // Restores a soft-deleted sales return and re-applies its stock movements.
            dalamTransaksiTulis(db) {
                val head = db.returJualDao().selectHeadByNoTrx(noTrx)
                // Only an existing head with isDeleted equal to 1 is changed; a missing or active
                // record changes nothing, yet the reply is still success.
                if (head != null && head.isDeleted == 1) {
                    val details = db.returJualDao().selectDetailsByNoTrx(noTrx)
                    val now = System.currentTimeMillis()
                    applyStockForReturJualUndelete(details, db.stockDao())
                    // rowVersion only grows: with now 1000 a stored 1500 becomes 1501, a stored
                    // 900 becomes 1000.
                    db.returJualDao().upsertHead(
                        head.copy(
                            isDeleted = 0,
                            rowVersion = maxOf(now, head.rowVersion + 1),
                            isSynced = RegistryService.isSyncedMasukHost(email),
                        ),
                    )
                }
            }
            call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("status" to "success"))
        }
    }
}
