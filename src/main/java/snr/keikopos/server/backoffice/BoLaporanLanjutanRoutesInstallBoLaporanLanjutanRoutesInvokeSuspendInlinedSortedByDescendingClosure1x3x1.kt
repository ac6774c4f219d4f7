/*
 * Orders BoBeliSupplierRow elements by total, largest first.
 */
package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

/** Urutan total terbesar ke terkecil. */
class BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesInvokeSuspendInlinedSortedByDescendingClosure1x3x1<T> : Comparator<T> {
    /**
     * The swapped argument order reverses compareValues, so larger totals come first.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as BoBeliSupplierRow).total, (a as BoBeliSupplierRow).total)
}
