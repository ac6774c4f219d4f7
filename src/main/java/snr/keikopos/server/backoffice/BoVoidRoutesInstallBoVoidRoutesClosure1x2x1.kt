package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.applyStockForJualUndelete
import snr.keikopos.db.entities.JualHeadEntity

/**
 * Restores a voided sale: revives the head and its tombstoned details, reapplies stock and
 * variant effects, marks the linked open order as sent and refreshes the customer's points and balance.
 */
internal class BoVoidRoutesInstallBoVoidRoutesClosure1x2x1(
    private val db: KeikoDatabase,
    private val now: Long,
    private val head: JualHeadEntity,
    private val isSyncedHost: Int,
    private val noTrx: String,
    private val nowIso: String,
    private val email: String
) : suspend () -> Unit {

    override suspend fun invoke() {
        // rowVersion must rise above both the clock and the stored value, so the revived head wins
        // any later merge; e.g. stored 500 with now 300 gives 501.
        db.jualDao().upsertHead(head.copy(rowVersion = maxOf(now, head.rowVersion + 1), isDeleted = 0, isSynced = isSyncedHost))
        // Only details tombstoned with the head are revived and re-stocked; live ones already hold
        // their stock effect, and lines removed by an earlier edit (tombstoned before the head) stay out.
        val detailMati = db.jualDao().selectDetailsByNoTrxTermasukTombstone(noTrx).filter { it.isDeleted == 1 && it.rowVersion >= head.rowVersion }
        if (detailMati.isNotEmpty()) {
            db.jualDao().upsertDetails(detailMati.map { it.copy(rowVersion = maxOf(now, it.rowVersion + 1), isDeleted = 0, isSynced = isSyncedHost) })
            applyStockForJualUndelete(detailMati, db.stockDao())
            terapkanEfekVarianUnitBatch(db, detailMati)
        }
        // A blank or whitespace-only order number counts as no linked order.
        val noOrder = head.noOrder?.trim()?.takeIf { it.isNotEmpty() }
        if (noOrder != null) {
            val so = db.jualOrderHeadDao().selectByNoOrder(noOrder)
            // Only a live OPEN order is marked sent, so a cancelled or already sent order is left
            // alone.
            if (so != null && so.isDeleted == 0 && so.status == "OPEN") {
                db.jualOrderHeadDao().markTerkirim(noOrder, noTrx, nowIso, maxOf(now, so.rowVersion + 1))
            }
        }
        perbaruiPointDanSaldoCustomer(db, email, head.customer)
    }
}
