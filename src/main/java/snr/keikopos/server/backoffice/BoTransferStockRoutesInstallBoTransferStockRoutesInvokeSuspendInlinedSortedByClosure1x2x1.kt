package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.BatchStockEntity

/**
 * Urut naik menurut tglExpired; tglExpired null diperlakukan sama dengan
 * string kosong.
 */
class BoTransferStockRoutesInstallBoTransferStockRoutesInvokeSuspendInlinedSortedByClosure1x2x1 : Comparator<BatchStockEntity> {
    /**
     * Null expiry sorts first, level with "", and the order is plain string order.
     */
    override fun compare(a: BatchStockEntity, b: BatchStockEntity): Int =
        (a.tglExpired ?: "").compareTo(b.tglExpired ?: "")
}
