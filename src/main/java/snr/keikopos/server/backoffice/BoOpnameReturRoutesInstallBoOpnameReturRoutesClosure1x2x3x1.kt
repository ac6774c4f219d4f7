package snr.keikopos.server.backoffice

import kotlin.math.max
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.batalkanUnitVarianBatchReturJual
import snr.keikopos.db.dao.revertStockForReturJualVoid
import snr.keikopos.db.entities.ReturJualHeadEntity
import snr.keikopos.server.RegistryService

/**
 * Voids a sales return: reverts its stock, cancels its unit/variant/batch effects,
 * re-applies the receivable and stores the head with status 1 and a newer row version.
 */
internal class BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x2x3x1(
    private val tenantDb: KeikoDatabase,
    private val noTrx: String,
    private val email: String,
    private val head: ReturJualHeadEntity,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Read again inside the transaction: a request that ran first may have voided it already.
        if (tenantDb.returJualDao().selectHeadByNoTrx(noTrx)?.isDeleted != 0) return
        // Details are read once and shared by both stock reversals below.
        val details = tenantDb.returJualDao().selectDetailsByNoTrx(noTrx)
        revertStockForReturJualVoid(details, tenantDb.stockDao())
        batalkanUnitVarianBatchReturJual(details, tenantDb.barangUnitDao(), tenantDb.barangVarianDao(), tenantDb.batchStockDao(), tenantDb.stockDao())
        // The false flag is passed here, unlike other callers' choices, so the receivable is
        // re-applied for the void.
        terapkanPiutangReturJualRj(tenantDb, email, head, false)
        // The row version must strictly increase: the clock is used unless it is not ahead of the
        // stored value, e.g. head.rowVersion 2000 with clock 1500 gives 2001.
        tenantDb.returJualDao().upsertHead(head.copy(isDeleted = 1, isSynced = RegistryService.isSyncedMasukHost(email), rowVersion = max(System.currentTimeMillis(), head.rowVersion + 1L)))
    }
}
