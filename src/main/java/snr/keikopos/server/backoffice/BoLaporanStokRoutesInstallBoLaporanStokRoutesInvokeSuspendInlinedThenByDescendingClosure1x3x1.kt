/*
 * Breaks ties of an earlier comparator over product-rank pairs by stock value, highest first.
 */
package snr.keikopos.server.backoffice

import java.util.Comparator

import snr.keikopos.models.v_BarangModel

class BoLaporanStokRoutesInstallBoLaporanStokRoutesInvokeSuspendInlinedThenByDescendingClosure1x3x1<T>(
        private val previousComparator: Comparator<Pair<v_BarangModel, Int>>
) : Comparator<Pair<v_BarangModel, Int>> {
    override fun compare(a: Pair<v_BarangModel, Int>, b: Pair<v_BarangModel, Int>): Int {
        // Stock value is only consulted when the previous comparator returns 0.
        val compare = previousComparator.compare(a, b)
        if (compare != 0) return compare
        // Ties are ordered by stock value (stok * hpp), highest first
        val valueB = (b.first.stok ?: 0.0) * (b.first.hpp ?: 0.0)
        val valueA = (a.first.stok ?: 0.0) * (a.first.hpp ?: 0.0)
        return valueB.compareTo(valueA)
    }
}
