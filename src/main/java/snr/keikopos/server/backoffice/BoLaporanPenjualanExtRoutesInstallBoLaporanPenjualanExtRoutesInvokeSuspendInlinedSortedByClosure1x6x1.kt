/*
 * Compares two order heads by their tglKirim strings, in plain string order.
 */
package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues
import snr.keikopos.db.entities.JualOrderHeadEntity

// Orders by delivery date; entries without one sort last.
class BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesInvokeSuspendInlinedSortedByClosure1x6x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // A missing date becomes 9999-12-31, which sorts after any real yyyy-MM-dd value.
        val ta = (a as JualOrderHeadEntity).tglKirim ?: "9999-12-31"
        val tb = (b as JualOrderHeadEntity).tglKirim ?: "9999-12-31"
        return compareValues(ta, tb)
    }
}
