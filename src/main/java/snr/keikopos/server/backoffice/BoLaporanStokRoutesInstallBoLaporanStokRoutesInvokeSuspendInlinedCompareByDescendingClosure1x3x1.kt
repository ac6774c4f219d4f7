/*
 * Compares product-rank pairs by rank, highest rank first.
 */
package snr.keikopos.server.backoffice

import java.util.Comparator

import snr.keikopos.models.v_BarangModel

class BoLaporanStokRoutesInstallBoLaporanStokRoutesInvokeSuspendInlinedCompareByDescendingClosure1x3x1<T> : Comparator<Pair<v_BarangModel, Int>> {
    override fun compare(a: Pair<v_BarangModel, Int>, b: Pair<v_BarangModel, Int>): Int {
        // Negative ranks sort as the highest value
        val rankA = if (a.second < 0) Int.MAX_VALUE else a.second
        val rankB = if (b.second < 0) Int.MAX_VALUE else b.second

        // Swapping the operands gives descending order; e.g. ranks -1 and 5 become MAX_VALUE and
        // 5, so the -1 pair sorts first.
        return rankB.compareTo(rankA)
    }
}
