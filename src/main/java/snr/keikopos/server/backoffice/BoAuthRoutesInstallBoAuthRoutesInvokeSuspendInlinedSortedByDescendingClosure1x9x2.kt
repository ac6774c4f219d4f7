package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

/**
 * Orders terminal items by their last activity time, most recent first.
 */
class BoAuthRoutesInstallBoAuthRoutesInvokeSuspendInlinedSortedByDescendingClosure1x9x2 : Comparator<BoTerminalKasirItem> {
    /**
     * Swapping b and a gives newest first. If waktuTerakhir is a string, the order is
     * lexicographic, which matches time order only when the format is uniform.
     */
    override fun compare(a: BoTerminalKasirItem, b: BoTerminalKasirItem): Int = compareValues(b.waktuTerakhir, a.waktuTerakhir)
}
