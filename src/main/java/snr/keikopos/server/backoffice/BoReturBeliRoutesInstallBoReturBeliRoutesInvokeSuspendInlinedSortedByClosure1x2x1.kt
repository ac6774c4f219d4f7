package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.BatchStockEntity

// Orders batches by expiry date; a missing date sorts as the empty string.
class BoReturBeliRoutesInstallBoReturBeliRoutesInvokeSuspendInlinedSortedByClosure1x2x1<T> : Comparator<T> {
  /**
   * Dates compare as plain strings, so undated batches sort first; ISO-style dates keep calendar
   * order.
   */
  override fun compare(a: T, b: T): Int =
    compareValues((a as BatchStockEntity).tglExpired ?: "", (b as BatchStockEntity).tglExpired ?: "")
}
