package snr.keikopos.server.backoffice

import snr.keikopos.db.dao.BillOfMaterialsDao
import snr.keikopos.db.dao.ProductionMaterialUseDao
import snr.keikopos.db.dao.ProductionPlanDao
import snr.keikopos.db.dao.ProductionResultDao
import snr.keikopos.db.dao.StockDao
import snr.keikopos.db.dao.gerak
import snr.keikopos.db.entities.StockEntity

class BoProduksiJurnal {

    /**
     * Hitung HPP per produk APPEND - produk existing di stok tidak di-reset.
     * Flow:
     * 1. Kumpulkan semua produk dari plan + hasil SPK ini
     * 2. Hitung shared material cost (semua plan satu order) - alokasikan proporsional
     * 3. Per produk: hitung dedicated material cost + shared proporsional = HPP/unit
     * 4. Update stok (append FG ke stok existing, BUKAN delete-all)
     * Returns: total biaya semua produk
     */
    suspend fun calculateAndUpdateHpp(stock: StockDao, bom: BillOfMaterialsDao,
        matUse: ProductionMaterialUseDao, plan: ProductionPlanDao, hasil: ProductionResultDao,
        lokasi: String?, noSpk: String,
        totalSelesai: Double, totalGagal: Double): Double {
        val allPlans  = plan.selectByNoSpk(noSpk)
        val allResults = hasil.selectByNoSpk(noSpk)
        val allUses    = matUse.selectByNoSpk(noSpk)

        // With neither plans nor results for this SPK, nothing is costed or written.
        if (allPlans.isEmpty() && allResults.isEmpty()) return 0.0

        // Clamped to at least 1 so the shared allocation below never divides by zero. Shared cost
        // is split by the totalSelesai+totalGagal arguments, not the sums of the result rows, so
        // the shares need not add up to the full shared cost.
        val totalQtyAllProduk = (totalSelesai + totalGagal).coerceAtLeast(1.0)

        // Shared materials (production_material_use tanpa kode_produk)
        val sharedUses   = allUses.filter { it.kodeProduk == null }
        var totalSharedBiaya = 0.0
        for (su in sharedUses) {
            val stk = stock.selectByKode(su.kodeBahan)
                .firstOrNull()
            // A material with no stock row is costed at zero.
            totalSharedBiaya += su.qty * (stk?.hpp ?: 0.0)
        }

        // Kumpulkan semua produk unik dari plan + result
        val semuaKodeProduk = (allPlans.map { it.kodeProduk } + allResults.map { it.kodeProduk }).distinct()

        var overallTotalBiaya = 0.0

        for (kodeProduk in semuaKodeProduk) {
            val totalQtyProdSelesai  = allResults.filter { it.kodeProduk == kodeProduk }.sumOf { it.qty }
            val totalQtyProdGagal    = allResults.filter { it.kodeProduk == kodeProduk }.sumOf { it.qtyGagal }
            val totalQtyProduk       = totalQtyProdSelesai + totalQtyProdGagal

            // Products whose results sum to zero, including ones that appear only in a plan, get
            // no cost, add nothing to the total and leave stock unchanged.
            if (totalQtyProduk <= 0.0) continue  // skip produk tanpa output

            // Dedicated materials produk ini
            val dedicatedUses    = allUses.filter { it.kodeProduk == kodeProduk }
            var dedicatedBiaya   = 0.0
            for (du in dedicatedUses) {
                val stk = stock.selectByKode(du.kodeBahan)
                    .firstOrNull()
                dedicatedBiaya += du.qty * (stk?.hpp ?: 0.0)
            }

            // Shared materials proporsional berdasarkan qty produksi produk ini
            val sharedAlocasi    = totalSharedBiaya * (totalQtyProduk / totalQtyAllProduk)
            val totalBiayaProduk = dedicatedBiaya + sharedAlocasi
            overallTotalBiaya   += totalBiayaProduk

            // Failed units carry cost too, so HPP per unit is spread over finished plus failed,
            // while stock grows only by the finished quantity.
            val hppPerUnit = if (totalQtyProduk > 0) totalBiayaProduk / totalQtyProduk else 0.0

            // Update stok produk jadi - APPEND (tidak reset stok existing)
            val existingStock = stock.selectByKode(kodeProduk)
                .let { list -> list.find { it.lokasi == (lokasi ?: "TK") } ?: list.firstOrNull() }

            if (existingStock != null) {
                // Hitung weighted avg HPP
                val stokBaru = existingStock.stok + totalQtyProdSelesai
                // Weighted average only applies when both the old stock and the new unit cost are
                // positive; otherwise the old HPP is dropped and hppPerUnit is used. Example: 10
                // units at 5 plus 5 units at 8 give (50+40)/15 = 6.
                val hppWeighted = if (existingStock.stok > 0 && hppPerUnit > 0)
                    (existingStock.hpp * existingStock.stok + hppPerUnit * totalQtyProdSelesai) / stokBaru
                else hppPerUnit

                stock.upsert(
                    existingStock.gerak(stokMasuk = totalQtyProdSelesai)
                        .copy(hpp = hppWeighted, diperbaruiPada = sekarang(), perluSinkron = 1,
                            tipeProduk = existingStock.tipeProduk ?: "BARANG_JADI")
                )
            } else {
                stock.upsert(
                    StockEntity(
                        sektorUuid(), kodeProduk, lokasi ?: "TK", null, null, null,
                        hppPerUnit, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                        totalQtyProdSelesai, 0.0, sekarang(), 0, 1,
                        stokReal       = totalQtyProdSelesai,
                        tipeProduk     = "BARANG_JADI",
                    )
                )
            }
        }
        return overallTotalBiaya
    }
}
