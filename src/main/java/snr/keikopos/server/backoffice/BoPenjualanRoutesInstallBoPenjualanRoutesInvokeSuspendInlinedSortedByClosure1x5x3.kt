/*
 * Sorts history rows by total in ascending order. Items of any other type fail the cast.
 */
package snr.keikopos.server.backoffice

class BoPenjualanRoutesInstallBoPenjualanRoutesInvokeSuspendInlinedSortedByClosure1x5x3<T> : Comparator<T> {
    override fun compare(a: T, b: T) =
        compareValues((a as BoPenjualanRiwayatRow).total, (b as BoPenjualanRiwayatRow).total)
}
