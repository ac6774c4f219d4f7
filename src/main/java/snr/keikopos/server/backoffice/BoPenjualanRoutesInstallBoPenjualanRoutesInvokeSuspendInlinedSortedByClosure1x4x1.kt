package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.BatchStockEntity

/** Helper: urutkan list batch stock berdasarkan tglExpired ascending; tanpa tanggal dianggap "" */
class BoPenjualanRoutesInstallBoPenjualanRoutesInvokeSuspendInlinedSortedByClosure1x4x1<T> : Comparator<T> {
    /**
     * A batch with no expiry date compares as "" and therefore sorts before every dated batch.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as BatchStockEntity).tglExpired ?: "", (b as BatchStockEntity).tglExpired ?: "")
}
