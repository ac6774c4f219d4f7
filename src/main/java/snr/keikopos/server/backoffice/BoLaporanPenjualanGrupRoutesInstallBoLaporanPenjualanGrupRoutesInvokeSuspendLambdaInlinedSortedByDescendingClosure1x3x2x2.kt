package snr.keikopos.server.backoffice

import kotlin.Pair
import kotlin.Triple

// Descending by the second value of the Triple's third (a Pair)
class BoLaporanPenjualanGrupRoutesInstallBoLaporanPenjualanGrupRoutesInvokeSuspendLambdaInlinedSortedByDescendingClosure1x3x2x2<T> : Comparator<T> {
    /**
     * Arguments are swapped for descending order. The third value must be a Pair whose second
     * value is a Double.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(
            ((b as Triple<*, *, *>).third as Pair<*, *>).second as Double,
            ((a as Triple<*, *, *>).third as Pair<*, *>).second as Double
        )
}
