/*
 * Comparator for generic sort calls whose elements are ResepDetailEntity, ordering ascending by
 * idx.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.ResepDetailEntity

/** Mengurutkan detail resep menurut idx. */
class BoSektorRoutesInstallBoSektorRoutesInvokeSuspendInlinedSortedByClosure2x3x1<T> : Comparator<T> {
    /**
     * Each compare casts both arguments to ResepDetailEntity, so any other element type throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int = compareValues((a as ResepDetailEntity).idx, (b as ResepDetailEntity).idx)
}
