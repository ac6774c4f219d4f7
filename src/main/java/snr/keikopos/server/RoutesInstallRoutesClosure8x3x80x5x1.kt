/*
 * Saves one incoming transfer-stock transaction for a given email into the local database. The
 * head is looked up by id and normalized against any stored copy, then stamped with the current
 * time as row version and a sync flag from the registry. New transfers go through the
 * trigger-based upsert together with the stock DAO, while existing ones upsert head and details
 * directly.
 */
package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.upsertTransferStockWithTriggers
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel
import snr.keikopos.models.TransferStockTransactionDto
import snr.keikopos.shared.repository.AturanTotalTransferSync

internal class RoutesInstallRoutesClosure8x3x80x5x1(
    private val db: KeikoDatabase,
    private val dto: TransferStockTransactionDto,
    private val email: String
) : suspend () -> Unit {

    override suspend fun invoke() {
        val dao = db.transferStockDao()
        // A null result selects the new-transfer branch below, and a non-null head is also handed
        // to the normalizer as its model.
        val existingHead = dao.selectHeadById(dto.head.id)
        val headBersih = AturanTotalTransferSync.normalkan(
            head = dto.head,
            details = dto.details,
            existing = existingHead?.toModel()
        )
        if (existingHead == null) {
            // New transfer: head and details go through the stock triggers together
            val isSynced = RegistryService.isSyncedMasukHost(email)
            val mutableHead = headBersih.toEntity().copy(
                rowVersion = System.currentTimeMillis(),
                isSynced = isSynced
            )
            val details = dto.details.map { it.toEntity() }
            upsertTransferStockWithTriggers(mutableHead, details, dao, db.stockDao())
        } else {
            val isSynced = RegistryService.isSyncedMasukHost(email)
            val mutableHead = headBersih.toEntity().copy(
                rowVersion = System.currentTimeMillis(),
                isSynced = isSynced
            )
            // Existing transfers bypass the stock triggers, so only the head and detail rows are
            // rewritten.
            dao.upsertHead(mutableHead)
            val details = dto.details.map { it.toEntity() }
            dao.upsertDetails(details)
        }
    }
}
