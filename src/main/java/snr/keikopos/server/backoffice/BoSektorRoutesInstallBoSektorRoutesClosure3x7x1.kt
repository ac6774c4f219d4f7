/*
 * Checks the SPK status, then walks the requested materials with a running idx and a running
 * value. Each line either sends a roll unit or deducts stock, and each is written as a use row.
 * The added value is written to the SPK once, after the loop. An error on a later line returns
 * after earlier lines were already written in this call.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.ProductionUnitSync
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity

/**
 * Serah bahan ke SPK: tiap bahan dicatat sebagai pemakaian dan langsung keluar dari stok (unit roll
 * berpindah ke WIP di rekanan), nilainya (qty x HPP stok, atau panjang x HPP unit) menambah biaya
 * produksi SPK. Hasil: pesan galat, atau null bila semua bahan diserahkan.
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure3x7x1(
    private val db: KeikoDatabase,
    private val req: BoSektorSpkSerahBahanRequest,
    private val spk: ProductionOrderEntity,
    private val versi: Long,
    private val isSynced: Int,
    private val noSpk: String,
    private val userId: String,
) : suspend () -> String? {

    override suspend fun invoke(): String? {
        // Only OPEN and IN_PROGRESS SPKs accept materials.
        if (spk.status !in setOf("OPEN", "IN_PROGRESS")) return "SPK $noSpk berstatus ${spk.status}; bahan tidak bisa diserahkan"
        val dao = db.productionMaterialUseDao()
        // New rows continue after the highest existing idx, e.g. existing 0, 1, 2 start at 3; with
        // no rows the count starts at 0.
        var urut = dao.selectByNoSpk(noSpk).maxOfOrNull { it.idx + 1 } ?: 0
        var nilai = 0.0
        for ((i, b) in req.bahan.withIndex()) {
            val kode = b.kodeBahan.sektorBersih()
            // A blank unitId becomes null and selects the stock path instead of the unit path.
            val unitId = b.unitId.sektorBersih().ifBlank { null }
            if (kode.isEmpty()) return "Bahan baris ${i + 1} belum berkode"
            // Qty is checked only without a unit, because the unit path takes its quantity from
            // the unit's length.
            if (unitId == null && b.qty <= 0.0) return "Qty bahan $kode harus lebih dari 0"
            // Location falls back to the SPK location, then "TK".
            val lokasi = b.kodeLokasi.sektorBersih().ifBlank { spk.lokasi ?: "TK" }
            val qty = if (unitId != null) {
                // The unit's HPP is read before sendUnit moves the unit; a missing HPP counts as
                // 0.
                val hppUnit = db.barangUnitDao().selectById(unitId)?.hpp ?: 0.0
                // sendUnit gets the SPK's rekanan, and a null result reports the unit as not
                // found.
                val panjang = ProductionUnitSync.sendUnit(unitId, spk.rekananId, db) ?: return "Unit $unitId tidak ditemukan"
                nilai += panjang * hppUnit
                panjang
            } else {
                // Stock is deducted first, then HPP comes from the row at this location, else the
                // first row, else 0; qty 10 at HPP 5000 adds 50000.
                ProductionUnitSync.deductStockForMaterial(kode, b.qty, lokasi, db)
                val stok = db.stockDao().selectByKode(kode)
                nilai += b.qty * ((stok.firstOrNull { it.lokasi == lokasi } ?: stok.firstOrNull())?.hpp ?: 0.0)
                b.qty
            }
            // qty and qtyDikirim both hold the handed-over quantity, and `urut++` gives each row
            // the next idx.
            dao.upsert(
                ProductionMaterialUseEntity(
                    id = b.id.sektorBersih().ifBlank { sektorUuid() }, noSpk = noSpk, kodeBahan = kode, qty = qty,
                    satuan = b.satuan.sektorBersih().ifBlank { null }, kodeLokasi = lokasi,
                    tanggal = b.tanggal.sektorBersih().ifBlank { sektorHariIni() }, userId = userId, idx = urut++,
                    varianId = b.varianId.sektorBersih().ifBlank { null }, kodeProduk = b.kodeProduk.sektorBersih().ifBlank { null },
                    qtyDikirim = qty, hargaSerah = b.hargaSerah, qtySisa = b.qtySisa,
                    kodeProduksi = b.kodeProduksi.sektorBersih().ifBlank { null },
                    noBatch = b.noBatch.sektorBersih().ifBlank { null }, unitId = unitId,
                    rowVersion = versi, isDeleted = 0, isSynced = isSynced,
                )
            )
        }
        // biayaProduksi grows by the sum of all lines, e.g. 50000 plus a 20 m roll at 3000 adds
        // 110000.
        db.productionOrderDao().upsert(spk.copy(biayaProduksi = spk.biayaProduksi + nilai, rowVersion = versi, isSynced = isSynced))
        return null
    }
}
