/*
 * Orders BoStokNilaiRow values ascending by nilai using compareValues, where null sorts first.
 */
package snr.keikopos.server.backoffice

class BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesInvokeSuspendInlinedCompareByClosure1x6x3 : Comparator<BoStokNilaiRow> {
    override fun compare(a: BoStokNilaiRow, b: BoStokNilaiRow) = compareValues(a.nilai, b.nilai)
}
