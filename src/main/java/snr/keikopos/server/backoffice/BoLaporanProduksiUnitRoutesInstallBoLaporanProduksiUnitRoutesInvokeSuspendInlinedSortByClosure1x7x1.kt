/*
 * Orders TrxItem values by ascending tanggal, comparing the strings lexicographically through
 * compareValues.
 */
package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesInvokeSuspendInlinedSortByClosure1x7x1 : Comparator<TrxItem> {
    override fun compare(a: TrxItem, b: TrxItem): Int =
        compareValues(a.tanggal, b.tanggal)
}
