package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

/**
 * Orders cashier summaries by total sales, highest first.
 */
class BoAuthRoutesInstallBoAuthRoutesInvokeSuspendInlinedSortedByDescendingClosure1x9x1 : Comparator<BoKasirSummary> {
    /**
     * Arguments are swapped so larger totalSales sort first; compareValues treats null as smaller,
     * so null totals would go last.
     */
    override fun compare(a: BoKasirSummary, b: BoKasirSummary): Int = compareValues(b.totalSales, a.totalSales)
}
