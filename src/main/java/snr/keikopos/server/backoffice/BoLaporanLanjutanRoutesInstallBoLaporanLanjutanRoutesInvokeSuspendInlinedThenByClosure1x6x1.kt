/*
 * Extends an existing comparator with a tiebreak, so rows that it ranks equal are then ordered by
 * their nama value.
 */
package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

class BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesInvokeSuspendInlinedThenByClosure1x6x1<T>(private val thisThenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = thisThenBy.compare(a, b)
        // Through compareValues, a null nama sorts before any non-null one.
        return if (previousCompare != 0) previousCompare else compareValues((a as BoStokNilaiRow).nama, (b as BoStokNilaiRow).nama)
    }
}
