/*
 * Restores a soft-deleted pecah stock transaction, using the database, id and email given to its
 * constructor. It acts only when the head exists and is marked deleted. It then upserts the head
 * and details as live and passes the new and old details to trPecahStock_AllInOne.
 */
package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.trPecahStock_AllInOne

// Restores a soft-deleted pecah stock transaction and reapplies its stock effect.
internal class RoutesInstallRoutesClosure8x3x81x7x1(
    private val db: KeikoDatabase,
    private val id: String,
    private val email: String
) : suspend () -> Unit {
    override suspend fun invoke() {
        val dao=db.pecahStockDao()
        val head=dao.selectHeadById(id)
        if (head!=null && head.isDeleted==1){
            val detail=db.pecahStockDao().selectDetailsByNoTrx(head.noTrx)
            val now=System.currentTimeMillis()
            val newDetails=detail.map{detail-> detail.copy(rowVersion=now, isDeleted=0,isSynced=RegistryService.isSyncedMasukHost(email))}
            // Old rows are rebuilt as deleted copies rather than taken as read, so the stock
            // routine sees every detail going from deleted to live.
            val oldDetails=detail.map{detail-> detail.copy(rowVersion=now, isDeleted=1,isSynced=RegistryService.isSyncedMasukHost(email))}
            val newHead=head.copy(rowVersion=now,isDeleted=0,isSynced=RegistryService.isSyncedMasukHost(email))
            dao.upsertHead(newHead)
            dao.upsertDetails(newDetails)
            trPecahStock_AllInOne(
                vaAddedOrChangedEntity=newDetails,
                vaOldEntity=oldDetails,
                stockDao=db.stockDao(),
                barangDao=db.barangDao()
            )
        }
    }
}
