/*
 * Compares rows of strings for a descending sort.
 */
package snr.keikopos.server.backoffice

// Orders rows descending by their second column.
class BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesInvokeSuspendInlinedSortedByDescendingClosure1x7x1 : Comparator<List<String>> {
    override fun compare(a: List<String>, b: List<String>): Int {
        // Reading b before a reverses String order. The comparison is lexicographic, so "9" comes
        // before "10".
        val d1 = b[1]
        val d2 = a[1]
        return d1.compareTo(d2)
    }
}
