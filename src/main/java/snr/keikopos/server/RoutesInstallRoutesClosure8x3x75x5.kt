/*
 * Route handler that restores a soft-deleted stock-use head for the email's tenant inside a write
 * transaction; 404 means there is no tenant database, while 200 is sent even when nothing changed.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertStockUseHeadWithTriggers

class RoutesInstallRoutesClosure8x3x75x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val id = call.parameters["id"]!!
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            // Restores a soft-deleted head with a bumped row version
            db.dalamTransaksiTulis {
                val dao = db.stockUseDao()
                val head = dao.selectHeadById(id) ?: return@dalamTransaksiTulis
                // A missing head, or one that is not deleted, leaves the block without writing.
                if (head.isDeleted != 1) return@dalamTransaksiTulis
                val now = System.currentTimeMillis()
                // rowVersion keeps increasing even if the clock lags, so old 500 with now 400
                // gives 501.
                upsertStockUseHeadWithTriggers(
                    listOf(head.copy(rowVersion = maxOf(now, head.rowVersion + 1), isDeleted = 0, isSynced = RegistryService.isSyncedMasukHost(email))),
                    listOf(head),
                    db.stockUseDao()
                )
            }
            call.respond(HttpStatusCode.OK)
        }
    }
}
