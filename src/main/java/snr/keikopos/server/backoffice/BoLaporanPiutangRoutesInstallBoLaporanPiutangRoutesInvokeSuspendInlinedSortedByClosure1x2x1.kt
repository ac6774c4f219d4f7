/*
 * Supplies the date ordering used when JualHeadEntity records are sorted by tanggal.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.JualHeadEntity
import java.util.Comparator

// Orders sales heads by date; a missing date sorts as an empty string.
class BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesInvokeSuspendInlinedSortedByClosure1x2x1<T> : Comparator<T> {
    /**
     * Each argument is cast to JualHeadEntity, and dates compare as strings.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as JualHeadEntity).tanggal ?: "", (b as JualHeadEntity).tanggal ?: "")
}
