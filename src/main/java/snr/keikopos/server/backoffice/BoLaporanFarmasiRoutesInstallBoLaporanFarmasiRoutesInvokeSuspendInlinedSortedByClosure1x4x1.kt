/*
 * Sorts batch entities by kodeBarang using compareValues.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.BatchStockEntity

// Pembanding batch menurut kode_barang.
class BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesInvokeSuspendInlinedSortedByClosure1x4x1<T> : Comparator<T> {
    /**
     * Casting any other object type throws a ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as BatchStockEntity).kodeBarang, (b as BatchStockEntity).kodeBarang)
}
