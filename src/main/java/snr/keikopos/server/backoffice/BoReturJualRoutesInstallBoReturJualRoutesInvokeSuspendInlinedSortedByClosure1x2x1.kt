/*
 * Orders batch stock by expiry text ascending. A null date counts as an empty string, so undated
 * batches sort first.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.BatchStockEntity

class BoReturJualRoutesInstallBoReturJualRoutesInvokeSuspendInlinedSortedByClosure1x2x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as BatchStockEntity).tglExpired.orEmpty(), (b as BatchStockEntity).tglExpired.orEmpty())
}
