/*
 * Compares report rows so larger values in column 3 sort first; each row must have at least four
 * columns.
 */
package snr.keikopos.server.backoffice

// Orders rows descending by the number in column 3, ignoring "." and "," separators.
class BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesInvokeSuspendInlinedSortedByDescendingClosure1x9x1 : Comparator<List<String>> {
    override fun compare(a: List<String>, b: List<String>): Int {
        // With separators removed, "1.250" becomes 1250, and text that still fails to parse counts
        // as 0.
        val bVal = b[3].replace(".", "").replace(",", "").toLongOrNull() ?: 0L
        val aVal = a[3].replace(".", "").replace(",", "").toLongOrNull() ?: 0L
        return bVal.compareTo(aVal)
    }
}
