/*
 * Implements Comparator by passing each element's tanggal to compareValues.
 */
package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

import snr.keikopos.db.entities.HutangExpedisiEntity

// Orders hutang expedisi entries by tanggal.
class BoLaporanHutangLainRoutesInstallBoLaporanHutangLainRoutesInvokeSuspendInlinedSortedByClosure1x1x1<T> : Comparator<T> {
    /**
     * Both arguments are cast, so an element that is not a HutangExpedisiEntity throws
     * ClassCastException, and a null tanggal sorts before non-null ones.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as HutangExpedisiEntity).tanggal, (b as HutangExpedisiEntity).tanggal)
}
