package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.applyStockForBeliUndelete
import snr.keikopos.db.entities.BeliHeadEntity

// Memulihkan pembelian yang di-void: head, detail, stok, unit, dan saldo supplier.
internal class BoVoidRoutesInstallBoVoidRoutesClosure1x4x1(
    private val db: KeikoDatabase,
    private val head: BeliHeadEntity,
    private val isSyncedHost: Int,
    private val noTrx: String,
    private val req: BoVoidRequest,
) : suspend () -> Unit {

    override suspend fun invoke() {
        val now = System.currentTimeMillis()
        // The row version must strictly increase even if the clock is behind the stored value. For
        // example, stored 1000 and now 900 gives 1001.
        val restoreRv = maxOf(now, head.rowVersion + 1L)
        db.beliDao().upsertHead(
            head.copy(isDeleted = 0, isSynced = isSyncedHost, rowVersion = restoreRv),
        )
        // Detail yang sudah di-void (isDeleted=1) → pulihkan kembali.
        // Stok: hanya detail yang benar-benar di-void.
        val allDetail = db.beliDao().selectDetailsByNoTrx(noTrx)
        // Only details voided with the head are restored, so stock is applied once per restored line,
        // active lines are not counted twice and lines removed by an earlier edit stay out.
        val voidedDetail = allDetail.filter { it.isDeleted == 1 && it.rowVersion >= head.rowVersion }
        if (voidedDetail.isNotEmpty()) {
            db.beliDao().upsertDetails(voidedDetail.map {
                it.copy(isDeleted = 0, isSynced = isSyncedHost, rowVersion = maxOf(now, it.rowVersion + 1L))
            })
            applyStockForBeliUndelete(voidedDetail, db.stockDao())
            terapkanStokVarianBatchBeli(db, voidedDetail)
        }
        // This runs even when no detail was voided, so units and the supplier balance are
        // recomputed on every restore.
        pulihkanUnitBeli(db, noTrx)
        perbaruiSaldoSupplier(db, req.email, head.supplier)
    }
}
