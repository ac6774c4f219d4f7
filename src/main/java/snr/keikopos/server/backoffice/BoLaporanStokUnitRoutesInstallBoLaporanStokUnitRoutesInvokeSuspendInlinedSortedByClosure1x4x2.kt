/*
 * Sorts pairs by their first string only and ignores the second value, so pairs with equal keys
 * compare as 0.
 */
package snr.keikopos.server.backoffice

import java.util.Comparator

class BoLaporanStokUnitRoutesInstallBoLaporanStokUnitRoutesInvokeSuspendInlinedSortedByClosure1x4x2 : Comparator<Pair<String, Any?>> {
    override fun compare(a: Pair<String, Any?>, b: Pair<String, Any?>): Int = compareValues(a.first, b.first)
}
