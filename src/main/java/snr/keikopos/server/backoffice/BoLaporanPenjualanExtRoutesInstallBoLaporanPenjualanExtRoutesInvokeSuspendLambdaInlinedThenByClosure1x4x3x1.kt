/*
 * Wraps another comparator and breaks its ties by item name, ascending.
 */
package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

// Lanjutan urutan berdasarkan nama bila pembanding sebelumnya seri
class BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesInvokeSuspendLambdaInlinedThenByClosure1x4x3x1<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = previous.compare(a, b)
        // Any non-zero result from previous wins; only ties reach the name check.
        if (cmp != 0) return cmp
        val namaA = (a as ItemSum).nama
        val namaB = (b as ItemSum).nama
        return compareValues(namaA, namaB)
    }
}
