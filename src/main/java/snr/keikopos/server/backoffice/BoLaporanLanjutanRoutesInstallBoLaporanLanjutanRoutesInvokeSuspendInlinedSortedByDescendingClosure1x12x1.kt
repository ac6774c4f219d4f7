/*
 * Orders JurnalHeadEntity elements by tanggal, putting the latest first.
 */
package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

import snr.keikopos.db.entities.JurnalHeadEntity

/** Urutan tanggal terbaru ke lama. */
class BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesInvokeSuspendInlinedSortedByDescendingClosure1x12x1<T> : Comparator<T> {
    /**
     * Comparing b's tanggal against a's gives a positive result when b is later, which moves a
     * after b.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as JurnalHeadEntity).tanggal, (a as JurnalHeadEntity).tanggal)
}
