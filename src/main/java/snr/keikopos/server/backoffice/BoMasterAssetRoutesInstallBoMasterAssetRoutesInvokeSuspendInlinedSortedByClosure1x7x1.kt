/*
 * Orders unit entities by barcode, with a null barcode compared as an empty string, so it sorts
 * before non-empty ones.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.BarangUnitEntity

/** Urutkan unit berdasarkan barcode; barcode kosong dianggap string kosong. */
class BoMasterAssetRoutesInstallBoMasterAssetRoutesInvokeSuspendInlinedSortedByClosure1x7x1<T> : Comparator<T> {
    /**
     * Both arguments are cast to BarangUnitEntity, so any other element type throws.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as BarangUnitEntity).barcode ?: "", (b as BarangUnitEntity).barcode ?: "")
}
