/*
 * Voids a purchase-return document as a suspend callback: it rechecks the header, reverses stock
 * and the unit, variant and batch effects of its details, calls terapkanHutangReturBeliRb with
 * false, then rewrites the header as deleted.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.batalkanUnitVarianBatchReturBeli
import snr.keikopos.db.dao.revertStockForReturBeliVoid
import snr.keikopos.db.entities.ReturBeliHeadEntity
import snr.keikopos.server.RegistryService

internal class BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x3x3x1(
    private val tenantDb: KeikoDatabase,
    private val noTrx: String,
    private val email: String,
    private val head: ReturBeliHeadEntity,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // Read again inside the transaction: a request that ran first may have deleted it already.
        if (tenantDb.returBeliDao().selectHeadByNoTrx(noTrx)?.isDeleted != 0) return
        // The details are read once and shared by both reversal calls below.
        val dets = tenantDb.returBeliDao().selectDetailsByNoTrx(noTrx)
        revertStockForReturBeliVoid(dets, tenantDb.stockDao())
        batalkanUnitVarianBatchReturBeli(
            dets,
            tenantDb.barangUnitDao(),
            tenantDb.barangVarianDao(),
            tenantDb.batchStockDao(),
            tenantDb.stockDao(),
        )
        terapkanHutangReturBeliRb(tenantDb, email, head, false)
        // Keeps the version strictly rising even if the clock lags: clock 1000 with rowVersion
        // 1500 gives 1501.
        val vHead = maxOf(System.currentTimeMillis(), head.rowVersion + 1L)
        tenantDb.returBeliDao().upsertHead(
            head.copy(
                rowVersion = vHead,
                isDeleted = 1,
                // Status sinkron mengikuti aturan host untuk email ini.
                isSynced = RegistryService.isSyncedMasukHost(email),
            ),
        )
    }
}
