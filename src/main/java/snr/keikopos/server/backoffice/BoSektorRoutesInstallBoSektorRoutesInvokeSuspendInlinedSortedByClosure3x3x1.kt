/*
 * Comparator that orders production material uses by their idx values, from lowest to highest.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.ProductionMaterialUseEntity

/** Mengurutkan pemakaian bahan produksi berdasarkan idx. */
class BoSektorRoutesInstallBoSektorRoutesInvokeSuspendInlinedSortedByClosure3x3x1<T> : Comparator<T> {
    /**
     * Both arguments are cast without a check, so any element that is not a
     * ProductionMaterialUseEntity throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as ProductionMaterialUseEntity).idx, (b as ProductionMaterialUseEntity).idx)
}
