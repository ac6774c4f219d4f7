/*
 * Wraps a comparator so that ties under it fall back to comparing each row's nama in natural
 * order.
 */
package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

class BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesInvokeSuspendInlinedThenByClosure1x6x2<T>(private val thisThenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = thisThenBy.compare(a, b)
        // Any nonzero earlier result wins, and nama is read only when the wrapped comparator
        // returns zero.
        return if (previousCompare != 0) previousCompare else compareValues((a as BoStokNilaiRow).nama, (b as BoStokNilaiRow).nama)
    }
}
