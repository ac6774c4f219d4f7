/*
 * Gives a comparator for sorting purchase heads by date, with the newest first.
 */
package snr.keikopos.server.backoffice

import java.util.Comparator

import kotlin.comparisons.compareValues

import snr.keikopos.db.entities.BeliHeadEntity

// Orders purchase heads by date, newest first
class BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesInvokeSuspendInlinedSortedByDescendingClosure1x1x1<T> : Comparator<T> {
    /**
     * Swapping a and b reverses the order; dates compare as strings, and a null date sorts as
     * empty.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as BeliHeadEntity).tanggal ?: "", (a as BeliHeadEntity).tanggal ?: "")
}
