/*
 * Casts both values to JualHeadEntity and compares their tanggal with compareValues, which ranks a
 * null tanggal first.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.JualHeadEntity

// Orders sales heads by tanggal, oldest first.
class BoLaporanRoutesInstallBoLaporanRoutesInvokeSuspendInlinedSortedByClosure1x7x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as JualHeadEntity).tanggal, (b as JualHeadEntity).tanggal)
}
