/*
 * Voids one purchase return by its number and skips heads that are unknown or already deleted. It
 * reverts stock for the return's details, then writes the head back marked deleted, with a raised
 * row version and the host's synced flag.
 */
package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.revertStockForReturBeliVoid

/**
 * Voids a purchase-return head: reverts the stock of its details and marks the head deleted.
 */
internal class RoutesInstallRoutesClosure8x3x77x6x1(
    private val db: KeikoDatabase,
    private val noTrx: String,
    private val email: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val existing = db.returBeliDao().selectHeadByNoTrx(noTrx) ?: return
        if (existing.isDeleted != 0) return

        val existingDetails = db.returBeliDao().selectDetailsByNoTrx(noTrx)
        val now = System.currentTimeMillis()

        revertStockForReturBeliVoid(existingDetails, db.stockDao())

        val syncedMasukHost = RegistryService.isSyncedMasukHost(email)
        // The row version always increases, even when the clock is behind: with now = 1000 and a
        // stored 1500, the new value is 1501.
        val reverted = existing.copy(
            rowVersion = maxOf(now, existing.rowVersion + 1L),
            isDeleted = 1,
            isSynced = syncedMasukHost,
        )
        db.returBeliDao().upsertHead(reverted)
    }
}
