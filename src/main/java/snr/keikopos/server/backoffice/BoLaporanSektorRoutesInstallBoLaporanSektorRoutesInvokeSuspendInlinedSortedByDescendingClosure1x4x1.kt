/*
 * Sorts report rows in descending order by the angkaFmt value of their second column; comparing b
 * before a reverses the order.
 */
package snr.keikopos.server.backoffice

// Urut menurun berdasarkan angka pada kolom kedua baris laporan.
class BoLaporanSektorRoutesInstallBoLaporanSektorRoutesInvokeSuspendInlinedSortedByDescendingClosure1x4x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            angkaFmt((b as List<*>)[1] as String),
            angkaFmt((a as List<*>)[1] as String),
        )
}
