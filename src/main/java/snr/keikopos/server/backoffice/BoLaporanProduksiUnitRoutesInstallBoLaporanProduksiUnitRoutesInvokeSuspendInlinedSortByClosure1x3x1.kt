/*
 * Orders TrxEvent values by ascending tanggal, comparing the strings lexicographically through
 * compareValues.
 */
package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesInvokeSuspendInlinedSortByClosure1x3x1 : Comparator<TrxEvent> {
    override fun compare(a: TrxEvent, b: TrxEvent): Int =
        compareValues(a.tanggal, b.tanggal)
}
