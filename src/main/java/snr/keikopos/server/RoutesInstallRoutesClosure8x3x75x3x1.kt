/*
 * Upserts a batch of stock-use transactions by writing all heads in one call, then upserting each
 * transaction's details with a separate call.
 */
package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.upsertStockUseHeadWithTriggers
import snr.keikopos.models.StockUseTransactionDto
import snr.keikopos.models.toEntity

// Upsert StockUse head beserta details-nya
internal class RoutesInstallRoutesClosure8x3x75x3x1(
    private val list: List<StockUseTransactionDto>,
    private val db: KeikoDatabase,
    private val email: String
) : suspend () -> Unit {

    override suspend fun invoke() {
        val heads = list.map { dto ->
            val headEntity = dto.head.toEntity()
            // Each head is stamped with the current time as rowVersion and with the sync flag that
            // RegistryService returns for this email.
            headEntity.copy(
                rowVersion = System.currentTimeMillis(),
                isSynced = RegistryService.isSyncedMasukHost(email)
            )
        }

        val dao = db.stockUseDao()
        // Heads are written before any details, and the second argument is given an empty list.
        upsertStockUseHeadWithTriggers(heads, emptyList(), dao)

        list.forEach { dto ->
            db.stockUseDao().upsertDetails(
                dto.details.map { it.toEntity() }
            )
        }
    }
}
