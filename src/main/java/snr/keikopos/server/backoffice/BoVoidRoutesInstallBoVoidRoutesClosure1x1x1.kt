/*
 * Runs as a suspend function object whose whole input is captured in the constructor: the
 * database, the void time, the sale head, the sync flag and the request payload. The steps run in
 * a fixed order: head, then details and their stock, then the sales order, then the void log, then
 * the customer refresh. Because the refresh comes last, it sees every earlier write.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.revertStockForJualVoid
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.JualVoidEntity

/**
 * Voids a sale: tombstones the head and its live details, takes their stock and variant effects
 * back, reopens the sales order it came from, logs the void in JualVoid and refreshes the
 * customer's points and balance.
 */
internal class BoVoidRoutesInstallBoVoidRoutesClosure1x1x1(
    private val db: KeikoDatabase,
    private val now: Long,
    private val head: JualHeadEntity,
    private val isSyncedHost: Int,
    private val noTrx: String,
    private val payload: BoVoidJualPayload,
    private val nowIso: String,
    private val email: String,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // rowVersion always rises, even when now lags the stored value. For example, now 100 with
        // rowVersion 150 gives 151, while now 200 gives 200. The same rule is used for details and
        // for the sales order.
        db.jualDao().upsertHead(head.copy(rowVersion = maxOf(now, head.rowVersion + 1), isDeleted = 1, isSynced = isSyncedHost))
        // Only live details carry a stock effect to take back; tombstoned ones were reverted already.
        val detailHidup = db.jualDao().selectDetailsByNoTrx(noTrx).filter { it.isDeleted == 0 }
        // With no live details, the tombstone and revert steps are skipped, and the log records
        // totalItem 0 and an empty itemsSummary.
        if (detailHidup.isNotEmpty()) {
            db.jualDao().upsertDetails(detailHidup.map { it.copy(rowVersion = maxOf(now, it.rowVersion + 1), isDeleted = 1, isSynced = isSyncedHost) })
            // Both reverts receive the copies read before tombstoning, which still have isDeleted
            // 0.
            revertStockForJualVoid(detailHidup, db.stockDao())
            kembalikanEfekVarianUnitBatch(db, detailHidup)
        }
        // The sales order invoiced by this nota becomes OPEN again, so it can be invoiced anew.
        val noOrder = head.noOrder?.trim()?.takeIf { it.isNotEmpty() }
        if (noOrder != null) {
            val so = db.jualOrderHeadDao().selectByNoOrder(noOrder)
            // The order is reopened only while it is live and still points at this nota; otherwise
            // it is left as is.
            if (so != null && so.isDeleted == 0 && so.noTrx == noTrx) {
                db.jualOrderHeadDao().upsert(
                    so.copy(status = "OPEN", noTrx = null, tanggalKonfirmasi = null, rowVersion = maxOf(now, so.rowVersion + 1))
                )
            }
        }
        // The id carries noTrx and now, e.g. "VOID-J001-100", so a later void with another now
        // adds a new row instead of replacing this one. qty prints as a Double, giving summary
        // items like "Teh x2.0".
        db.jualVoidDao().upsert(
            JualVoidEntity(
                id = "VOID-$noTrx-$now",
                voidType = "VOID",
                noTrx = noTrx,
                tanggal = head.tanggal,
                total = head.total,
                totalItem = detailHidup.size,
                customer = head.customer,
                namaCustomer = head.namaCustomer,
                userId = head.userId,
                userIdVoid = payload.userIdVoid.ifBlank { null },
                voidReason = payload.reason,
                voidAt = nowIso,
                itemsSummary = detailHidup.joinToString("; ") { "${it.namaBarang ?: it.kodeBarang} x${it.qty ?: 0.0}" },
                isSynced = isSyncedHost,
                updatedAt = now,
            )
        )
        // Runs last, after every write above.
        perbaruiPointDanSaldoCustomer(db, email, head.customer)
    }
}
