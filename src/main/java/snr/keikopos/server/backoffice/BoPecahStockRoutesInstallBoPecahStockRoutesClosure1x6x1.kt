/*
 * Flags a stock-split transaction as deleted in a suspendable action. It reads the stored details
 * for the transaction number, saves flagged copies under the new version, passes the new and old
 * lists to trPecahStock_AllInOne, then saves the head the same way.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.trPecahStock_AllInOne
import snr.keikopos.db.entities.PecahStockHeadEntity
import snr.keikopos.server.RegistryService

// Re-stamps the stored details and the head with the new version, then re-runs the stock triggers.
internal class BoPecahStockRoutesInstallBoPecahStockRoutesClosure1x6x1(
    private val db: KeikoDatabase,
    private val noTrx: String,
    private val email: String,
    private val head: PecahStockHeadEntity,
    private val versi: Long
) : suspend () -> Unit {
    override suspend fun invoke() {
        // These rows are read before the upsert, so they can serve as the prior state next to the
        // flagged copies.
        val detailsHost = db.pecahStockDao().selectDetailsByNoTrx(noTrx)
        val detailsPos = detailsHost.map {
            it.copy(rowVersion = versi, isDeleted = 1, syncedMasukHost = RegistryService.isSyncedMasukHost(email))
        }
        db.pecahStockDao().upsertDetails(detailsPos)
        trPecahStock_AllInOne(detailsPos, detailsHost, db.stockDao(), db.barangDao())
        // The head is written last, after the details and the stock call have finished.
        val headPos = head.copy(rowVersion = versi, isDeleted = 1, syncedMasukHost = RegistryService.isSyncedMasukHost(email))
        db.pecahStockDao().upsertHead(headPos)
    }
}
