/*
 * Saves one stock opname model as a single entity through upsertStockOpnamesWithTriggers, with an
 * empty second list. Before saving, it stamps the entity with a rowVersion from the current epoch
 * milliseconds. It also sets isSynced from RegistryService.isSyncedMasukHost for the given email.
 */
package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.upsertStockOpnamesWithTriggers
import snr.keikopos.models.StockOpnameModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x82x2x1(
    private val model: StockOpnameModel,
    private val email: String,
    private val db: KeikoDatabase
) : suspend () -> Unit {
    override suspend fun invoke() {
        val entity = model.toEntity()
        val isSyncedMasukHost = RegistryService.isSyncedMasukHost(email)
        val soToStore = listOf(
            entity.copy(
                rowVersion = System.currentTimeMillis(),
                isSynced = isSyncedMasukHost
            )
        )
        // Both the stock opname DAO and the stock DAO are passed in, so the upsert can change
        // stock rows too.
        upsertStockOpnamesWithTriggers(
            soToStore,
            emptyList(),
            db.stockOpnameDao(),
            db.stockDao()
        )
    }
}
