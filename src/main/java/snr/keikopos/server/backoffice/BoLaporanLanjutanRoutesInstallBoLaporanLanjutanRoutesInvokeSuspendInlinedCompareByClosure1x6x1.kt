/*
 * Orders BoStokNilaiRow values ascending by stok using compareValues, where null sorts first.
 */
package snr.keikopos.server.backoffice

class BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesInvokeSuspendInlinedCompareByClosure1x6x1 : Comparator<BoStokNilaiRow> {
    override fun compare(a: BoStokNilaiRow, b: BoStokNilaiRow) = compareValues(a.stok, b.stok)
}
