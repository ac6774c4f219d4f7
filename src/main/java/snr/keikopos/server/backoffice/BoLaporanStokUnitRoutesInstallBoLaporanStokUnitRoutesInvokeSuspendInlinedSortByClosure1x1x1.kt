/*
 * Orders StockCardRowRep items ascending by their tanggal string, compared lexicographically as
 * plain text.
 */
package snr.keikopos.server.backoffice

class BoLaporanStokUnitRoutesInstallBoLaporanStokUnitRoutesInvokeSuspendInlinedSortByClosure1x1x1 :
    Comparator<StockCardRowRep> {
    override fun compare(a: StockCardRowRep, b: StockCardRowRep) = compareValues(a.tanggal, b.tanggal)
}
