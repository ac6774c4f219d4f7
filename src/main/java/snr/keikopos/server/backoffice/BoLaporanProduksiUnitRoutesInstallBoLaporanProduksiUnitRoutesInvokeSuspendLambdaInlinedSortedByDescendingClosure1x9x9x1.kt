package snr.keikopos.server.backoffice

import java.util.Comparator

import kotlin.comparisons.compareValues

import snr.keikopos.db.entities.ProductionOrderEntity

/** Urutkan SPK: terbaru (tglKirim terbesar) dulu. */
class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesInvokeSuspendLambdaInlinedSortedByDescendingClosure1x9x9x1 : Comparator<ProductionOrderEntity> {
    /**
     * Passing b before a reverses the order, so the latest tglKirim sorts first. Equal dates, and
     * two null dates, compare as 0.
     */
    override fun compare(a: ProductionOrderEntity, b: ProductionOrderEntity): Int =
        // null-safe: SPK tanpa tanggal (null) jatuh ke string kosong = paling akhir.
        compareValues(b.tglKirim ?: "", a.tglKirim ?: "")
}
