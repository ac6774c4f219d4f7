/*
 * Orders report rows by column index 3 parsed through angkaFmt, largest first, by comparing b
 * against a.
 */
package snr.keikopos.server.backoffice

class BoLaporanSektorRoutesInstallBoLaporanSektorRoutesInvokeSuspendInlinedSortedByDescendingClosure1x5x1 : Comparator<List<String>> {
    override fun compare(a: List<String>, b: List<String>): Int {
        val sa = angkaFmt(a[3])
        val sb = angkaFmt(b[3])
        // b compared to a = descending
        return sb.compareTo(sa)
    }
}
