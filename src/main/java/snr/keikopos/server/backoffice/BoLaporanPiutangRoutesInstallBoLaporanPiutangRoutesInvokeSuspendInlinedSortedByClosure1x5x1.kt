/*
 * Both arguments are cast to BeliHeadEntity, so any other element type throws when compared; dates
 * compare lexically as strings.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.BeliHeadEntity

// Orders purchase headers by date, treating a missing date as empty.
class BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesInvokeSuspendInlinedSortedByClosure1x5x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as BeliHeadEntity).tanggal.orEmpty(), (b as BeliHeadEntity).tanggal.orEmpty())
}
