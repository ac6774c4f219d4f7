/*
 * Casts each item to a list whose fifth element is a String and compares the angkaFmt values with
 * b first, so larger values sort first.
 */
package snr.keikopos.server.backoffice

/**
 * Orders report rows by the numeric value of their fifth column, highest first.
 */
class BoLaporanSektorRoutesInstallBoLaporanSektorRoutesInvokeSuspendInlinedSortedByDescendingClosure1x3x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            angkaFmt((b as List<*>)[4] as String),
            angkaFmt((a as List<*>)[4] as String)
        )
}
