/*
 * Converts a batch of stock opname DTOs to entities and upserts them in one call that is given
 * both the stock opname and stock DAOs.
 */
package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.upsertStockOpnamesWithTriggers
import snr.keikopos.models.StockOpnameTransactionDto
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x82x3x1(
    private val list: List<StockOpnameTransactionDto>,
    private val db: KeikoDatabase,
    private val email: String,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // The time is read once per item, so entries in one batch can carry different rowVersion
        // values.
        val entries = list.map { dto ->
            val entity = dto.entry.toEntity()
            // Stamp the sync flag for this tenant and the local modification time
            entity.copy(
                isSynced = RegistryService.isSyncedMasukHost(email),
                rowVersion = System.currentTimeMillis()
            )
        }
        // An empty input list still reaches this call with no entries.
        upsertStockOpnamesWithTriggers(entries, emptyList(), db.stockOpnameDao(), db.stockDao())
    }
}
