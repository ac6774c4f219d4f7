/*
 * Orders ItemSum values by subTotal, highest first.
 */
package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

// Urut menurun berdasarkan subTotal
class BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesInvokeSuspendLambdaInlinedCompareByDescendingClosure1x4x3x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val subB = (b as ItemSum).subTotal
        val subA = (a as ItemSum).subTotal
        // Passing b first reverses the order, so 500 sorts ahead of 200.
        return compareValues(subB, subA)
    }
}
