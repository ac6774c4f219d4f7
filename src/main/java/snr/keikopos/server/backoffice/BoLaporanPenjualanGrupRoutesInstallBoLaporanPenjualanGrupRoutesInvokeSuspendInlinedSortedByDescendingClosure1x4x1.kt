package snr.keikopos.server.backoffice

import kotlin.Pair
import kotlin.Triple

// Descending by the second value of the Triple's second (a Pair)
class BoLaporanPenjualanGrupRoutesInstallBoLaporanPenjualanGrupRoutesInvokeSuspendInlinedSortedByDescendingClosure1x4x1<T> : Comparator<T> {
    /**
     * Arguments are swapped for descending order. The second value must be a Pair whose second
     * value is a Double.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(
            ((b as Triple<*, *, *>).second as Pair<*, *>).second as Double,
            ((a as Triple<*, *, *>).second as Pair<*, *>).second as Double
        )
}
