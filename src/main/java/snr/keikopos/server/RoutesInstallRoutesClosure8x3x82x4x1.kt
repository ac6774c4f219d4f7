/*
 * Marks one stock opname as deleted by id, and does nothing when no row matches.
 */
package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.upsertStockOpnamesWithTriggers
import snr.keikopos.db.entities.StockOpnameEntity

class RoutesInstallRoutesClosure8x3x82x4x1(
    val db: KeikoDatabase,
    val id: String
) : suspend () -> Unit {
    override suspend fun invoke() {
        val entity: StockOpnameEntity = db.stockOpnameDao().selectById(id) ?: return
        // The copy with isDeleted = 1 goes in the second list of upsertStockOpnamesWithTriggers,
        // together with the stock DAO, before the direct upsert below.
        upsertStockOpnamesWithTriggers(emptyList(), listOf(entity.copy(isDeleted = 1)), db.stockOpnameDao(), db.stockDao())
        db.stockOpnameDao().upsert(entity.copy(isDeleted = 1))
    }
}
