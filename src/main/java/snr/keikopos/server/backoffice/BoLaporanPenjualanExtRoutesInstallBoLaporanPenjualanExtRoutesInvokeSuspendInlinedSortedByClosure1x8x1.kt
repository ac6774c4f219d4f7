/*
 * Orders v_BarangModel elements by nama, ascending; a null nama counts as an empty string, so it
 * sorts first.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.models.v_BarangModel

class BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesInvokeSuspendInlinedSortedByClosure1x8x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as v_BarangModel).nama ?: "", (b as v_BarangModel).nama ?: "")
}
