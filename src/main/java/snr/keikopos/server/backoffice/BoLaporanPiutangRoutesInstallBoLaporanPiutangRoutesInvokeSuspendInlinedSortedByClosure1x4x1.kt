/*
 * Compares tanggal as plain strings, so ordering is lexicographic, and a null tanggal sorts ahead
 * of every non-empty value.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.HutangEntity

// Orders entries by date, treating a missing date as empty.
class BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesInvokeSuspendInlinedSortedByClosure1x4x1 :
    java.util.Comparator<HutangEntity> {
    override fun compare(a: HutangEntity, b: HutangEntity): Int =
        compareValues(a.tanggal ?: "", b.tanggal ?: "")
}
