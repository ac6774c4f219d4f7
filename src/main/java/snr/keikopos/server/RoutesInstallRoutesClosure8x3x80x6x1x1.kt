/*
 * Saves one incoming transfer-stock transaction for an email, choosing the write path by whether
 * its head is already stored. The incoming head is normalized against the details and any stored
 * head before being written, and both paths stamp isSynced and rowVersion the same way.
 */
package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.upsertTransferStockWithTriggers
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel
import snr.keikopos.models.TransferStockTransactionDto
import snr.keikopos.shared.repository.AturanTotalTransferSync

internal class RoutesInstallRoutesClosure8x3x80x6x1x1(
    private val db: KeikoDatabase,
    private val dto: TransferStockTransactionDto,
    private val email: String
) : suspend () -> Unit {

    override suspend fun invoke() {
        // A null result means this head id has not been saved yet.
        val existingHead = db.transferStockDao().selectHeadById(dto.head.id)

        // Normalkan head berdasarkan detail dan head yang sudah tersimpan (jika ada).
        val headBersih = AturanTotalTransferSync.normalkan(dto.head, dto.details, existingHead?.toModel())

        // Only this first-save path passes the stock DAO along with the head and details.
        if (existingHead == null) {
            val headEntity = headBersih.toEntity().copy(
                isSynced = RegistryService.isSyncedMasukHost(email),
                rowVersion = System.currentTimeMillis()
            )

            val detailEntities = dto.details.map { it.toEntity() }

            upsertTransferStockWithTriggers(
                head = headEntity,
                details = detailEntities,
                dao = db.transferStockDao(),
                stockDao = db.stockDao()
            )

        } else {
            db.transferStockDao().upsertHead(
                headBersih.toEntity().copy(
                    isSynced = RegistryService.isSyncedMasukHost(email),
                    rowVersion = System.currentTimeMillis()
                )
            )

            // Details are written as sent; only the head went through normalization.
            db.transferStockDao().upsertDetails(
                dto.details.map { it.toEntity() }
            )
        }
    }
}
