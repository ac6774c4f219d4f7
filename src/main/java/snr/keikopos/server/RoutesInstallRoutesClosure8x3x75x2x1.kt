package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.upsertStockUseHeadWithTriggers
import snr.keikopos.models.StockUseTransactionDto
import snr.keikopos.models.toEntity

/**
 * Holds the DTO, email and database so the write can run later as a no-argument suspend block.
 */
class RoutesInstallRoutesClosure8x3x75x2x1(
    private val dto: StockUseTransactionDto,
    private val email: String,
    private val db: KeikoDatabase
) : suspend () -> Unit {

    override suspend fun invoke() {
        // Head is stamped with the current time and the host's sync state before the trigger-aware upsert
        upsertStockUseHeadWithTriggers(
            listOf(dto.head.toEntity().copy(rowVersion = System.currentTimeMillis(), isSynced = RegistryService.isSyncedMasukHost(email))),
            emptyList(),
            db.stockUseDao()
        )
        // Details are stored as converted, without the timestamp or sync stamp given to the head.
        db.stockUseDao().upsertDetails(dto.details.map { it.toEntity() })
    }
}
