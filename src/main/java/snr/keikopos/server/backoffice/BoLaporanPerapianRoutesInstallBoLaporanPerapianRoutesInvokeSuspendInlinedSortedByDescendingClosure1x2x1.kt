/*
 * Orders triples by their second value, largest first.
 */
package snr.keikopos.server.backoffice

import kotlin.Triple
import kotlin.comparisons.compareValues

class BoLaporanPerapianRoutesInstallBoLaporanPerapianRoutesInvokeSuspendInlinedSortedByDescendingClosure1x2x1<T> : Comparator<Triple<String, Double, Double>> {
    override fun compare(a: Triple<String, Double, Double>, b: Triple<String, Double, Double>): Int {
        // The arguments are swapped to reverse the order, so seconds of 5.0 and 2.0 give a
        // negative result and 5.0 comes first.
        return compareValues(b.second, a.second)
    }
}
