/*
 * Orders Triples by their Double third value, largest first, because b is compared against a.
 */
package snr.keikopos.server.backoffice

class BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesInvokeSuspendInlinedSortedByDescendingClosure1x7x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Triple<*, *, Double>).third, (a as Triple<*, *, Double>).third)
}
