/*
 * Keeps stock and roll units in step with SPK production. sinkronkanProduksiKeStok moves the
 * produksi column by the gap to the active result total. ProductionUnitSync deducts material,
 * sends units to WIP, consumes them, and releases an SPK's materials back. Every unit change goes
 * through simpanUnit with a new rowVersion and isSynced 0. releaseMaterialsOfSpk soft-deletes each
 * material row it reverses, so repeating it returns nothing twice.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangUnitEntity
import kotlin.math.abs

/*
 * Efek SPK produksi pada stok (tabel Stock: kolom gerak `produksi` untuk hasil, `pakai` untuk bahan) dan
 * pada unit roll (BarangUnit: TERSEDIA -> WIP di rekanan -> HABIS). Semua dijalankan di dalam transaksi
 * pemanggil.
 */

/**
 * Samakan kolom produksi stok [kode] di [lokasi] (kosong = "TK") dengan jumlah hasil produksi aktifnya;
 * stok bergeser sebesar selisihnya, sehingga hasil yang dihapus, dipulihkan atau diubah ikut tercermin.
 */
suspend fun sinkronkanProduksiKeStok(db: KeikoDatabase, kode: String, lokasi: String?) {
    // Blank codes write nothing.
    if (kode.isBlank()) return
    // A null or blank lokasi becomes TK, the same default sumQtyAktif applies to kodeLokasi.
    val lok = lokasi?.takeIf { it.isNotBlank() } ?: "TK"
    val stockDao = db.stockDao()
    val stok = stockDao.barisStok(kode, lok, null, null)
    // Example: active results of 12 against stok.produksi of 10 give selisih 2; results of 8 would
    // give −2.
    val selisih = db.productionResultDao().sumQtyAktif(kode, lok) - stok.produksi
    // The 1e-9 tolerance skips writes caused only by floating-point rounding.
    if (abs(selisih) > 1e-9) stockDao.upsert(stok.gerak(stokMasuk = selisih))
}

/** Unit dengan status, stok dan rekanan pemegang baru, versi barisnya dinaikkan. */
private suspend fun simpanUnit(
    db: KeikoDatabase, unit: BarangUnitEntity, status: String, stok: Double, rekananWip: String?,
) = db.barangUnitDao().upsert(
    unit.copy(
        status = status, stok = stok, rekananWip = rekananWip, rowVersion = versiBerikut(unit.rowVersion), isSynced = 0,
    ),
)

/** Bahan SPK: pemakaian stok bahan dan perjalanan unit roll ke rekanan. */
object ProductionUnitSync {
    /** Kurangi stok [kode] di [lokasi] (kosong = "TK") sebanyak [qty] sebagai pemakaian; qty negatif mengembalikan. */
    suspend fun deductStockForMaterial(kode: String, qty: Double, lokasi: String?, db: KeikoDatabase) {
        // Zero quantity or a blank code writes nothing.
        if (kode.isBlank() || qty == 0.0) return
        val stockDao = db.stockDao()
        stockDao.upsert(stockDao.barisStok(kode, lokasi, null, null).gerak(keluar = qty))
    }

    /**
     * Kirim unit [unitId] ke rekanan [rekananNama]: unit TERSEDIA menjadi WIP dan panjangnya keluar dari stok
     * bahannya. Hasil: panjang unit (unit yang sudah WIP tidak dikurangi lagi), null bila unit tidak ada.
     */
    suspend fun sendUnit(unitId: String, rekananNama: String?, db: KeikoDatabase): Double? {
        val unit = db.barangUnitDao().selectById(unitId)?.takeIf { it.isDeleted == 0 } ?: return null
        // Only a TERSEDIA unit is deducted and moved to WIP; a unit in any other status is
        // returned as is, so a repeated send never deducts twice.
        if (unit.status == "TERSEDIA") {
            deductStockForMaterial(unit.kodeBarang, unit.stok, unit.lokasi, db)
            simpanUnit(db, unit, "WIP", unit.stok, rekananNama)
        }
        return unit.stok
    }

    /** Habiskan unit [unitId] (HABIS, stok 0); unit yang masih TERSEDIA lebih dulu keluar dari stok bahannya. */
    suspend fun consumeUnit(unitId: String, db: KeikoDatabase) {
        val unit = db.barangUnitDao().selectById(unitId) ?: return
        // Deleted units, and units already HABIS or in another status, are left untouched.
        if (unit.isDeleted != 0 || unit.status !in setOf("TERSEDIA", "WIP")) return
        if (unit.status == "TERSEDIA") deductStockForMaterial(unit.kodeBarang, unit.stok, unit.lokasi, db)
        simpanUnit(db, unit, "HABIS", 0.0, unit.rekananWip)
    }

    /**
     * Batalkan bahan SPK [noSpk] yang sudah keluar: unit WIP kembali TERSEDIA dan masuk stok lagi; bahan tanpa
     * unit masuk lagi sebesar qty kirimnya, atau qty pakainya bila SPK sudah dimulai. Baris pemakaian dihapus.
     */
    suspend fun releaseMaterialsOfSpk(noSpk: String, db: KeikoDatabase) {
        val spk = db.productionOrderDao().selectByNoSpk(noSpk)
        // sudahMulai is false when the SPK is missing or still OPEN.
        val sudahMulai = spk != null && spk.status != "OPEN"
        val bahanDao = db.productionMaterialUseDao()
        for (m in bahanDao.selectByNoSpk(noSpk)) {
            // A blank unitId, or one whose unit is not found, goes to the quantity branch.
            val unit = m.unitId?.takeIf { it.isNotBlank() }?.let { db.barangUnitDao().selectById(it) }
            if (unit != null) {
                // Only WIP units bring stock back; for other units only the material row is
                // deleted.
                if (unit.status == "WIP") {
                    deductStockForMaterial(unit.kodeBarang, -unit.stok, unit.lokasi, db)
                    simpanUnit(db, unit, "TERSEDIA", unit.stok, null)
                }
            } else {
                // Example: with qtyDikirim 0 and qty 5, 5 goes back into stock once the SPK is
                // past OPEN; otherwise it is 0, which deductStockForMaterial skips.
                val keluar = if (m.qtyDikirim > 0.0) m.qtyDikirim else if (sudahMulai) m.qty else 0.0
                // The location comes from the row, or else from the SPK.
                deductStockForMaterial(m.kodeBahan, -keluar, m.kodeLokasi ?: spk?.lokasi, db)
            }
            bahanDao.upsert(m.copy(rowVersion = versiBerikut(m.rowVersion), isDeleted = 1))
        }
    }
}
