/*
 * Orders BoStokNilaiRow values ascending by kode using compareValues, where null sorts first.
 */
package snr.keikopos.server.backoffice

class BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesInvokeSuspendInlinedCompareByClosure1x6x2 : Comparator<BoStokNilaiRow> {
    override fun compare(a: BoStokNilaiRow, b: BoStokNilaiRow) = compareValues(a.kode, b.kode)
}
