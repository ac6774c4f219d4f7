package snr.keikopos.server.backoffice

import kotlin.ranges.coerceAtLeast
import kotlin.text.isBlank
import kotlin.text.take
import snr.keikopos.db.dao.BillOfMaterialsDao
import snr.keikopos.db.dao.ProductionMaterialUseDao
import snr.keikopos.db.dao.ProductionPlanDao
import snr.keikopos.db.dao.StockDao
import snr.keikopos.db.dao.gerak
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.util.DateTimeUtils

object BoProduksiJurnal {

    private fun sekarang(): Long = System.currentTimeMillis()


    /** Tambah biaya ke stok produk: HPP dinaikkan sebesar biaya dibagi jumlah stok. */
    suspend fun adjustStockCost(
        stock: StockDao, kodeProduk: String, lokasi: String?, biaya: Double,
    ) {
        // Zero cost changes nothing, so the stock row is not rewritten.
        if (kodeProduk.isBlank() || biaya == 0.0) return
        val rows = stock.selectByKode(kodeProduk)
        // Prefers the row at the given location, defaulting to "TK", then falls back to the first
        // row of any location; with no stock row the cost is dropped.
        var existing = rows.firstOrNull { it.lokasi == (lokasi ?: "TK") }
            ?: rows.firstOrNull() ?: return
        // With zero or negative stock the division would be by zero or flip the sign, so the cost
        // is dropped.
        if (existing.stok <= 0.0) return
        // Spreads the added cost over the units on hand, so biaya is the total amount, not a
        // per-unit amount. For example, hpp 1000 with stok 10 plus biaya 500 gives (10000 + 500) /
        // 10 = 1050.
        val hppBaru = ((existing.hpp * existing.stok) + biaya) / existing.stok
        // A negative biaya, such as a cost correction, can push the result below zero, so it is
        // floored at 0.
        val newHpp = hppBaru.coerceAtLeast(0.0)
        existing = existing.copy(hpp = newHpp, tanggalUbah = sekarang(), isDirty = 1)
        stock.upsert(existing)
    }

    /** HPP awal SPK: total biaya bahan dari BOM, dihitung dengan HPP stok per bahan —
     *  stok tiap bahan dikurangi dan pemakaiannya dicatat. (Belum termasuk tenaga/overhead.) */
    suspend fun calculateStartHpp(
        stock: StockDao, bom: BillOfMaterialsDao, matUse: ProductionMaterialUseDao,
        plan: ProductionPlanDao, lokasi: String?, noSpk: String, userId: String? = null,
    ): Double {
        val plans = plan.selectByNoSpk(noSpk)
        if (plans.isEmpty()) return 0.0
        var total = 0.0
        // The running counter numbers every usage row across all plans of this SPK, starting at 0.
        var urut  = 0
        for (pl in plans) {
            val bomItems = bom.selectByProduk(pl.kodeProduk)
            for (b in bomItems) {
                val stokList = stock.selectByKode(b.kodeBahan)
                val lok = b.lokasi ?: lokasi ?: "TK"
                // A material with no stock row at all is skipped, so it adds nothing to the total
                // and no usage is recorded.
                val s = stokList.firstOrNull { it.lokasi == lok } ?: stokList.firstOrNull() ?: continue
                // Material needed scales with the plan: BOM qty per unit times planned quantity.
                val qty = b.qty * pl.qtyRencana
                total += qty * s.hpp
                stock.upsert(
                    s.gerak(keluar = qty).copy(
                        tipeProduk  = s.tipeProduk ?: "BAHAN_BAKU",
                        tanggalUbah = sekarang(),
                        isDirty     = 1,
                    )
                )
                matUse.upsert(ProductionMaterialUseEntity(
                    uuid           = sektorUuid(),
                    noSpk          = noSpk,
                    kodeBahan      = b.kodeBahan,
                    qtyPakai       = qty,
                    satuan         = b.satuan,
                    lokasiAsal     = lok,
                    tanggalPakai   = DateTimeUtils.getCurrentDateTimeString().take(10),
                    userId         = userId,
                    urutanPemakaian = urut++,
                    varianId       = b.varianId,
                    targetProduct  = pl.kodeProduk,
                    tanggalUbah    = sekarang(),
                    isDeleted      = 0,
                    isDirty        = 1,
                ))
            }
        }
        return total
    }

}
