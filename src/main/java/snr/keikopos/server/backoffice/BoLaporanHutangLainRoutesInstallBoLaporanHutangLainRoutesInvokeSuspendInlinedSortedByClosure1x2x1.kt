/*
 * Orders production orders by receive date, falling back to order date and then to an empty
 * string. Orders with neither date therefore sort first, and all comparison is plain string order.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.ProductionOrderEntity

/** Urut production order berdasarkan tanggal terima, atau tanggal order kalau belum diterima. */
internal class BoLaporanHutangLainRoutesInstallBoLaporanHutangLainRoutesInvokeSuspendInlinedSortedByClosure1x2x1 : Comparator<ProductionOrderEntity> {
    override fun compare(o1: ProductionOrderEntity, o2: ProductionOrderEntity): Int {
        val t1 = o1.tglTerima ?: o1.tanggal ?: ""
        val t2 = o2.tglTerima ?: o2.tanggal ?: ""
        return t1.compareTo(t2)
    }
}
