/*
 * Handles a route call that soft-deletes one pecah stock transaction of a tenant. It reads the
 * email and id path parameters and looks up the tenant's database, answering NotFound when there
 * is none. Otherwise, inside dalamTransaksiTulis, it marks the head and all its details deleted
 * and upserts them. It then hands both the deleted and original details to trPecahStock_AllInOne
 * with the stock and barang DAOs. OK is sent even when nothing was changed.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.trPecahStock_AllInOne

// Soft-deletes a pecah stock transaction of a tenant and reapplies its stock effect.
internal class RoutesInstallRoutesClosure8x3x81x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // Both parameters use !!, so a missing one throws instead of producing a response.
            val email=call.parameters["email"]!!
            val id=call.parameters["id"]!!
            val database=registryService.getTenantDb(email)
            if (database==null) call.respond(HttpStatusCode.NotFound)
            else {
                dalamTransaksiTulis(database) {
                    val head=database.pecahStockDao().selectHeadById(id)
                    // A missing or already deleted head is skipped, so repeating the call changes
                    // nothing but still answers OK.
                    if (head!=null && head.isDeleted==0){
                        val dao=database.pecahStockDao()
                        val details=dao.selectDetailsByNoTrx(head.noTrx)
                        val now=System.currentTimeMillis()
                        // One timestamp, now, is shared as rowVersion by the head and every
                        // detail.
                        val detailsDeleted=details.map{detail-> detail.copy(rowVersion=now, isDeleted=1,isSynced=RegistryService.isSyncedMasukHost(email))}
                        val headDeleted=head.copy(rowVersion=now,isDeleted=1,isSynced=RegistryService.isSyncedMasukHost(email))
                        dao.upsertHead(headDeleted)
                        dao.upsertDetails(detailsDeleted)
                        // Deleted copies go in as changed rows and the rows as read go in as old
                        // rows, so the routine sees each detail before and after.
                        trPecahStock_AllInOne(
                            vaAddedOrChangedEntity = detailsDeleted,
                            vaOldEntity = details,
                            stockDao=database.stockDao(),
                            barangDao=database.barangDao()
                        )
                    }
                }
                call.respond(HttpStatusCode.OK)
            }
        }
    }
}
