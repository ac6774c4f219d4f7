/*
 * Comparator that orders BeliHeadEntity rows by tanggal string, ascending.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.BeliHeadEntity
import kotlin.comparisons.compareValues

class BoLaporanPembelianRoutesInstallBoLaporanPembelianRoutesInvokeSuspendInlinedSortedByClosure1x4x1<T> : Comparator<T> {
    /**
     * An empty or null tanggal sorts ahead of every other value; a wrong element type throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as BeliHeadEntity).tanggal.orEmpty(), (b as BeliHeadEntity).tanggal.orEmpty())
}
