/*
 * Orders string–number pairs by their number, highest first, by swapping the arguments; equal
 * numbers compare as zero.
 */
package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

class BoPembelianRoutesInstallBoPembelianRoutesInvokeSuspendLambdaInlinedSortedByDescendingClosure1x4x1x1<T> : Comparator<Pair<String, Int>> {
    override fun compare(a: Pair<String, Int>, b: Pair<String, Int>): Int =
        compareValues(b.second, a.second)
}
