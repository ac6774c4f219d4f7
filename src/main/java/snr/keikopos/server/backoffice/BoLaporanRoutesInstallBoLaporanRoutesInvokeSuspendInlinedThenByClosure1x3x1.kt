/*
 * Wraps a given margin-row comparator, and only when it returns zero are rows ordered by
 * namaBarang ascending, so the wrapped ordering always takes precedence.
 */
package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

/** Urutan sebelumnya, lalu nama_barang ASC bila sama. */
class BoLaporanRoutesInstallBoLaporanRoutesInvokeSuspendInlinedThenByClosure1x3x1(
    private val previousComparator: Comparator<BoMarginRow>,
) : Comparator<BoMarginRow> {
    override fun compare(a: BoMarginRow, b: BoMarginRow): Int {
        val tiap = previousComparator.compare(a, b)
        return if (tiap != 0) tiap else compareValues(a.namaBarang, b.namaBarang)
    }
}
