/*
 * Supplies an ascending ordering of sales heads for any Comparator-based sort.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.JualHeadEntity

/** Comparator pengurutan JualHeadEntity berdasarkan field tanggal. */
class BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesInvokeSuspendInlinedSortedByClosure1x2x1 : Comparator<JualHeadEntity> {
    /**
     * A null tanggal compares as an empty string, so it sorts before any non-empty date.
     */
    override fun compare(a: JualHeadEntity, b: JualHeadEntity): Int =
        compareValues(a.tanggal ?: "", b.tanggal ?: "")
}
