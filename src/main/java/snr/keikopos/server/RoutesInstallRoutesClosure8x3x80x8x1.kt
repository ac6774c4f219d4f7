/*
 * Undoes the soft delete of one transfer-stock transaction in the given database, acting only when
 * the head exists and has isDeleted = 1. It rewrites the head and details as live with one shared
 * rowVersion, then passes the restored details and a deleted copy of them to
 * trTransferStock_AllInOne so that stock can be recomputed.
 */
package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.trTransferStock_AllInOne

internal class RoutesInstallRoutesClosure8x3x80x8x1(
    private val db: KeikoDatabase,
    private val id: String,
    private val email: String,
) : suspend () -> Unit {

    override suspend fun invoke() {
        val dao = db.transferStockDao()
        val entity = dao.selectHeadById(id) ?: return
        if (entity.isDeleted != 1) return
        val listDetails = dao.selectDetailsByNoTrx(entity.noTrx)
        val now = System.currentTimeMillis()

        val listRestored = listDetails.map { d->
            d.copy(
                isDeleted = 0,
                rowVersion = now,
                isSynced = RegistryService.isSyncedMasukHost(email),
            )
        }

        // Every detail is marked deleted whatever its stored flag, so the stock update always sees
        // each detail going from deleted to live.
        val listDeleted = listDetails.map { d->
            d.copy(
                isDeleted = 1,
                rowVersion = now,
                isSynced = RegistryService.isSyncedMasukHost(email),
            )
        }

        val headRestored = entity.copy(
            isDeleted = 0,
            rowVersion = now,
            isSynced = RegistryService.isSyncedMasukHost(email),
        )

        dao.upsertHead(head = headRestored)
        dao.upsertDetails(list = listRestored)

        trTransferStock_AllInOne(
            details = listRestored,
            oldDetails = listDeleted,
            dao = db.stockDao(),
        )
    }
}
