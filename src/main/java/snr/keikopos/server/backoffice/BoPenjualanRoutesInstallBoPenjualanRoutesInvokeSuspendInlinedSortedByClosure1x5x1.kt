/*
 * Sorts history rows by tanggal in ascending order, for use as a comparator when sorting lists.
 */
package snr.keikopos.server.backoffice

// Sort riwayat berdasarkan tanggal
class BoPenjualanRoutesInstallBoPenjualanRoutesInvokeSuspendInlinedSortedByClosure1x5x1<T> : Comparator<T> {
    override fun compare(a: T, b: T) =
        compareValues((a as BoPenjualanRiwayatRow).tanggal, (b as BoPenjualanRiwayatRow).tanggal)
}
