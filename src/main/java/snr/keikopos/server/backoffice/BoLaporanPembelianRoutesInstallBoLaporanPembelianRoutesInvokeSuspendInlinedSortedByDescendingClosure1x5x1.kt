package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

class BoLaporanPembelianRoutesInstallBoLaporanPembelianRoutesInvokeSuspendInlinedSortedByDescendingClosure1x5x1<T> : Comparator<T> {
    // Descending: the second row's nominal is compared against the first's
    override fun compare(a: T, b: T): Int =
        compareValues(nominal(b as List<*>), nominal(a as List<*>))

    /**
     * Strips dots and commas before parsing, so "1.250.000" becomes 1250000.0; unparseable text
     * counts as zero.
     */
    private fun nominal(row: List<*>): Double =
        (row[3] as String).replace(".", "").replace(",", "").toDoubleOrNull() ?: 0.0
}
