/*
 * Orders map entries by their String key in natural order and ignores the values, so entries with
 * equal keys compare as equal.
 */
package snr.keikopos.server.backoffice

/** Urut entry map berdasarkan key (string), natural order. */
internal class BoLaporanHutangLainRoutesInstallBoLaporanHutangLainRoutesInvokeSuspendInlinedSortedByClosure1x2x2 : Comparator<Map.Entry<String, Any?>> {
    override fun compare(
        o1: Map.Entry<String, Any?>,
        o2: Map.Entry<String, Any?>
    ): Int = compareValues(o1.key, o2.key)
}
