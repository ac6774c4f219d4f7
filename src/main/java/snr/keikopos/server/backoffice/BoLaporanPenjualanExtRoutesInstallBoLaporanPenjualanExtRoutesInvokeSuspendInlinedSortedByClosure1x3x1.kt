/*
 * Compares two sales headers by their date text, lexicographically.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.JualHeadEntity

// Urutkan berdasarkan tanggal; tanggal kosong dianggap "".
class BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesInvokeSuspendInlinedSortedByClosure1x3x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // T is unchecked, so any argument that is not a JualHeadEntity throws ClassCastException
        // here.
        val first = a as JualHeadEntity
        val second = b as JualHeadEntity
        // Null dates become "", so they sort first.
        return compareValues(first.tanggal ?: "", second.tanggal ?: "")
    }
}
