package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.applyStockForReturBeliUndelete
import snr.keikopos.db.dao.terapkanUnitVarianBatchReturBeli
import snr.keikopos.db.entities.ReturBeliHeadEntity
import snr.keikopos.server.RegistryService

// Re-applies the stock, unit/variant/batch and payable effects of a purchase return,
// then stores its head again with a newer row version.
internal class BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x3x4x1(
    private val tenantDb: KeikoDatabase,
    private val noTrx: String,
    private val email: String,
    private val head: ReturBeliHeadEntity
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Read again inside the transaction: a request that ran first may have restored it already.
        if (tenantDb.returBeliDao().selectHeadByNoTrx(noTrx)?.isDeleted == 0) return
        val returBeliDao = tenantDb.returBeliDao()
        val details = returBeliDao.selectDetailsByNoTrx(noTrx)
        applyStockForReturBeliUndelete(details, tenantDb.stockDao())
        terapkanUnitVarianBatchReturBeli(
            details,
            tenantDb.barangUnitDao(),
            tenantDb.barangVarianDao(),
            tenantDb.batchStockDao(),
            tenantDb.stockDao()
        )
        // The true flag selects the re-apply direction for the head's payable, matching the
        // undelete of stock above.
        terapkanHutangReturBeliRb(tenantDb, email, head, true)
        val statusTerkoreksi = RegistryService.isSyncedMasukHost(email)
        // rowVersion only moves forward: the current clock time, or one past the stored version if
        // the clock is behind it. With rowVersion 2000 and a clock of 1500 the result is 2001, so
        // a stored row is always superseded.
        val row = head.copy(
            rowVersion = maxOf(System.currentTimeMillis(), head.rowVersion + 1L),
            isDeleted = 0,
            isSynced = statusTerkoreksi
        )
        // Runs last, so deleted = 0 is written only after every effect has been re-applied.
        tenantDb.returBeliDao().upsertHead(row)
    }
}
