/*
 * Sorts v_BarangModel items by nama, ignoring case. A null nama counts as an empty string, so
 * those items sort before any item that has a name.
 */
package snr.keikopos.server.backoffice

import java.util.Comparator

import snr.keikopos.models.v_BarangModel

class BoLaporanStokUnitRoutesInstallBoLaporanStokUnitRoutesInvokeSuspendInlinedSortedByClosure1x2x2 : Comparator<v_BarangModel> {
    override fun compare(a: v_BarangModel, b: v_BarangModel): Int =
        compareValues(a.nama?.lowercase() ?: "", b.nama?.lowercase() ?: "")
}
