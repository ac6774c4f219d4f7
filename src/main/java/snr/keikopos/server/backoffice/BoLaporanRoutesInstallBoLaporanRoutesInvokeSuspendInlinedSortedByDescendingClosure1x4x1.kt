/*
 * Orders cashier rows by totalPenjualan, largest first, by comparing b against a, and equal totals
 * compare as zero.
 */
package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

/** Omzet kasir terbesar dulu. */
class BoLaporanRoutesInstallBoLaporanRoutesInvokeSuspendInlinedSortedByDescendingClosure1x4x1 : Comparator<BoKasirRow> {
    override fun compare(a: BoKasirRow, b: BoKasirRow): Int =
        compareValues(b.totalPenjualan, a.totalPenjualan)
}
