/*
 * Sorts map entries by key in natural string order, which is case-sensitive, so "B" comes before
 * "a".
 */
package snr.keikopos.server.backoffice

import java.util.Comparator

class BoLaporanStokUnitRoutesInstallBoLaporanStokUnitRoutesInvokeSuspendInlinedSortedByClosure1x4x1 : Comparator<Map.Entry<String, Any?>> {
    override fun compare(a: Map.Entry<String, Any?>, b: Map.Entry<String, Any?>): Int = compareValues(a.key, b.key)
}
