/*
 * Comparator for Triples whose second element is a Double.
 */
package snr.keikopos.server.backoffice

import kotlin.Triple

// Descending by the Triple's second value
class BoLaporanPenjualanGrupRoutesInstallBoLaporanPenjualanGrupRoutesInvokeSuspendInlinedSortedByDescendingClosure1x1x1<T> : Comparator<T> {
    /**
     * The arguments are swapped, so seconds of 5.0 and 2.0 give a negative result and 5.0 sorts
     * first.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as Triple<*, *, *>).second as Double, (a as Triple<*, *, *>).second as Double)
}
