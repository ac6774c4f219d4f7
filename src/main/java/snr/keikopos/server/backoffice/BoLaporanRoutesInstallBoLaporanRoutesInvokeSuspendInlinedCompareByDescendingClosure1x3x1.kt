/*
 * Orders margin rows by subTotal, largest first, because b is compared against a.
 */
package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

/** Omzet terbesar dulu: urut sub_total DESC. */
class BoLaporanRoutesInstallBoLaporanRoutesInvokeSuspendInlinedCompareByDescendingClosure1x3x1 : Comparator<BoMarginRow> {
    override fun compare(a: BoMarginRow, b: BoMarginRow): Int =
        compareValues(b.subTotal, a.subTotal)
}
