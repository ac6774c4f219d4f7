/*
 * Comparator for Triples whose first element is a String, in natural String order.
 */
package snr.keikopos.server.backoffice

import kotlin.Triple

// Ascending by the Triple's first value
class BoLaporanPenjualanGrupRoutesInstallBoLaporanPenjualanGrupRoutesInvokeSuspendLambdaInlinedSortedByClosure1x3x2x1<T> : Comparator<T> {
    /**
     * Strings compare by UTF-16 code units, so "B" sorts before "a". A first element that is not a
     * String throws.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as Triple<*, *, *>).first as String, (b as Triple<*, *, *>).first as String)
}
