/*
 * Orders BoBeliBarangRow elements by subTotal from largest to smallest.
 */
package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

/** Urutan sub total terbesar ke terkecil. */
class BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesInvokeSuspendInlinedCompareByDescendingClosure1x2x1<T> : Comparator<T> {
    /**
     * Passing b before a reverses compareValues, so larger subTotal sorts first; any element that
     * is not a BoBeliBarangRow fails the cast.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as BoBeliBarangRow).subTotal, (a as BoBeliBarangRow).subTotal)
}
