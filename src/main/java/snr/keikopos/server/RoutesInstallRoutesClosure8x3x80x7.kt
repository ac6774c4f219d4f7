/*
 * Handles a request that soft-deletes one transfer-stock transaction for the tenant named by the
 * email parameter. The head and every detail row are rewritten with isDeleted = 1, one shared
 * timestamp as rowVersion and a sync flag from RegistryService. The deleted details and the
 * unchanged originals are then passed to trTransferStock_AllInOne so that stock can be adjusted.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.trTransferStock_AllInOne

internal class RoutesInstallRoutesClosure8x3x80x7(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val id    = call.parameters["id"]!!
            // An unknown tenant gets a 404 response, while a missing email or id parameter throws
            // at the !! above instead.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            dalamTransaksiTulis(db) {
                val dao = db.transferStockDao()
                // A missing or already-deleted head leaves the block early, but the call still
                // answers 200 below.
                val entity = dao.selectHeadById(id) ?: return@dalamTransaksiTulis
                if (entity.isDeleted != 0) return@dalamTransaksiTulis
                val listDetails = dao.selectDetailsByNoTrx(entity.noTrx)
                val now = System.currentTimeMillis()

                val listDeleted = listDetails.map { d->
                    d.copy(
                        isDeleted = 1,
                        rowVersion = now,
                        isSynced = RegistryService.isSyncedMasukHost(email),
                    )
                }

                dao.upsertHead(
                    entity.copy(
                        isDeleted = 1,
                        rowVersion = now,
                        isSynced = RegistryService.isSyncedMasukHost(email),
                    )
                )

                dao.upsertDetails(list = listDeleted)

                trTransferStock_AllInOne(
                    details = listDeleted,
                    oldDetails = listDetails,
                    dao = db.stockDao(),
                )
            }
            call.respond(HttpStatusCode.OK)
        }
    }
}
