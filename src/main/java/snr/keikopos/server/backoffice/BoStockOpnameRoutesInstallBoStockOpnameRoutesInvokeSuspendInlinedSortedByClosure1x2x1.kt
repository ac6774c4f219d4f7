/*
 * Orders BatchStockEntity items by the tglExpired string; a null expiry counts as empty, so it
 * sorts before any non-empty value.
 */
package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues
import snr.keikopos.db.entities.BatchStockEntity

class BoStockOpnameRoutesInstallBoStockOpnameRoutesInvokeSuspendInlinedSortedByClosure1x2x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as BatchStockEntity).tglExpired ?: "", (b as BatchStockEntity).tglExpired ?: "")
}
