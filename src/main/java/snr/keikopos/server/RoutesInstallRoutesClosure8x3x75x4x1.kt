/*
 * Reloads a stock-use head by id and, if it is not yet deleted, writes a soft-deleted copy with a
 * higher row version and a sync flag from RegistryService, passing both the new and old rows to
 * upsertStockUseHeadWithTriggers.
 */
package snr.keikopos.server

import kotlin.math.max
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.upsertStockUseHeadWithTriggers
import snr.keikopos.db.entities.StockUseHeadEntity

/**
 * Tandai head StockUse yang belum dihapus sebagai terhapus dengan versi baris baru.
 */
internal class RoutesInstallRoutesClosure8x3x75x4x1(
    private val db: KeikoDatabase,
    private val headId: String,
    private val email: String
) : suspend () -> Unit {

    override suspend fun invoke() {
        val stockUseDao = db.stockUseDao()

        // A missing head, or one whose isDeleted is not 0, is left untouched.
        stockUseDao.selectHeadById(headId)?.let { fresh: StockUseHeadEntity ->
            if (fresh.isDeleted == 0) {
                val now = System.currentTimeMillis()
                // versi baru selalu lebih besar dari versi lama
                val newVer = max(now, fresh.rowVersion + 1)
                val updated = fresh.copy(
                    rowVersion = newVer,
                    isDeleted = 1,
                    isSynced = RegistryService.isSyncedMasukHost(email)
                )
                upsertStockUseHeadWithTriggers(
                    listOf(updated),
                    listOf(fresh),
                    db.stockUseDao()
                )
            }
        }
    }
}
