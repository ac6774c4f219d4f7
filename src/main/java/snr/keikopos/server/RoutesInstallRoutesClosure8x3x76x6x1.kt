/*
 * Voids the ReturJual with number noTrx. A missing or already deleted head is skipped; otherwise
 * stock is reverted for its detail lines, and the head is then saved as deleted with isSynced
 * taken from the host flag for email.
 */
package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.revertStockForReturJualVoid

internal class RoutesInstallRoutesClosure8x3x76x6x1(
    private val db: KeikoDatabase,
    private val noTrx: String,
    private val email: String,
) : suspend () -> Unit {

    override suspend fun invoke() {
        val head = db.returJualDao().selectHeadByNoTrx(noTrx) ?: return
        if (head.isDeleted != 0) return
        val details = db.returJualDao().selectDetailsByNoTrx(noTrx)
        // The new rowVersion always exceeds the old one: with now 1000 and rowVersion 1000, it
        // becomes 1001.
        val now = System.currentTimeMillis()
        revertStockForReturJualVoid(details, db.stockDao())
        // Marks the head as deleted and bumps its row version.
        db.returJualDao().upsertHead(
            head.copy(
                rowVersion = maxOf(now, head.rowVersion + 1),
                isDeleted = 1,
                isSynced = RegistryService.isSyncedMasukHost(email),
            ),
        )
    }
}
