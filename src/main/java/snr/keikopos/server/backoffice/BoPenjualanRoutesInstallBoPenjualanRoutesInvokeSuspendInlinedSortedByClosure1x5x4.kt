/*
 * Sorts history rows by noTrx in ascending order. Items of any other type fail the cast.
 */
package snr.keikopos.server.backoffice

class BoPenjualanRoutesInstallBoPenjualanRoutesInvokeSuspendInlinedSortedByClosure1x5x4<T> : Comparator<T> {
    override fun compare(a: T, b: T) =
        compareValues((a as BoPenjualanRiwayatRow).noTrx, (b as BoPenjualanRiwayatRow).noTrx)
}
