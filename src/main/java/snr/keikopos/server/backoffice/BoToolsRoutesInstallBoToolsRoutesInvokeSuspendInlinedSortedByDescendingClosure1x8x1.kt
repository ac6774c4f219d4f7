package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

/**
 * Komparator urut-nilai menurun untuk entri map bernilai Int.
 */
class BoToolsRoutesInstallBoToolsRoutesInvokeSuspendInlinedSortedByDescendingClosure1x8x1<T> : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int =
        compareValues((b as Map.Entry<*, Int>).value, (a as Map.Entry<*, Int>).value)
}
