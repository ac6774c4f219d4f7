package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.ProductionOrderEntity

// Orders production orders by delivery date, falling back to the order date, then to "".
class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesInvokeSuspendInlinedSortedByClosure1x14x1<T> : Comparator<T> {
    /**
     * Dates compare as plain strings, so order is chronological only for one fixed-width format.
     * Orders with neither date sort first.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (a as ProductionOrderEntity).tglKirim ?: a.tanggal ?: "",
        (b as ProductionOrderEntity).tglKirim ?: b.tanggal ?: ""
    )
}
