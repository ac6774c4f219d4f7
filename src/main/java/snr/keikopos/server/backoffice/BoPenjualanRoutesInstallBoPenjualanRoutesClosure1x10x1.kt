/*
 * Soft-deletes one sale: the head and detail rows for the request's noTrx are rewritten as deleted
 * and unsynced with a fresh rowVersion, never physically removed.
 */
package snr.keikopos.server.backoffice

import kotlin.collections.listOf
import snr.keikopos.db.KeikoDatabase

/**
 * Simple delete: tombstone head + semua detail jual_detail untuk noTrx dari request.
 */
internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x10x1(
    private val db: KeikoDatabase,
    private val req: BoPenjualanPendingHapusRequest
) : suspend () -> Unit {

    override suspend fun invoke() {
        // 1. Tombstone head
        val head = db.jualDao().selectHeadByNoTrx(req.noTrx)
        // A missing head only skips this step; the details below are still tombstoned.
        if (head != null) {
            db.jualDao().upsertHead(
                head.copy(
                    rowVersion = System.currentTimeMillis(),
                    isDeleted = 1,
                    isSynced = 0
                )
            )
        }

        // 2. Tombstone semua detail untuk noTrx ini
        val details = db.jualDao().selectDetailsByNoTrxTermasukTombstone(req.noTrx)
        // Each detail is upserted separately, so each may get its own timestamp; an empty list
        // writes nothing.
        details.forEach { d ->
            db.jualDao().upsertDetails(
                listOf(
                    d.copy(
                        rowVersion = System.currentTimeMillis(),
                        isDeleted = 1,
                        isSynced = 0
                    )
                )
            )
        }
    }
}
