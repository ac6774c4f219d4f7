/*
 * Comparator that orders production results by their tanggal values, from lowest to highest.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.ProductionResultEntity

/** Mengurutkan hasil produksi berdasarkan tanggal. */
class BoSektorRoutesInstallBoSektorRoutesInvokeSuspendInlinedSortedByClosure3x3x2<T> : Comparator<T> {
    /**
     * Both arguments are cast without a check, so any element that is not a ProductionResultEntity
     * throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as ProductionResultEntity).tanggal, (b as ProductionResultEntity).tanggal)
}
