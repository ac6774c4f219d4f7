/*
 * Orders batch stock by expiry date text in ascending order, using plain string comparison; a null
 * date is replaced so it can still be compared.
 */
package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

import snr.keikopos.db.entities.BatchStockEntity

class BoPembelianRoutesInstallBoPembelianRoutesInvokeSuspendInlinedSortedByClosure1x3x1 : Comparator<BatchStockEntity> {
    override fun compare(a: BatchStockEntity, b: BatchStockEntity): Int =
        compareValues(a.tglExpired ?: "", b.tglExpired ?: "")
}
