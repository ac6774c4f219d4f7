package snr.keikopos.server.backoffice

import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.StockDao
import snr.keikopos.db.dao.setStokFisik
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity

object BoProduksiJurnal {

    /**
     * Returns null on success or when qty is not positive, otherwise a message explaining why the
     * receipt cannot be reversed.
     */
    suspend fun removeFinishedGoods(
        stock: StockDao,
        kodeProduk: String,
        lokasi: String?,
        qty: Double,
        hppPerUnit: Double
    ): String? {
        if (qty <= 0.0) return null
        val existingList = stock.selectByKode(kodeProduk)
        // Prefers the row at the given location, defaulting to "TK" when null, then falls back to
        // any row for the product.
        val row = existingList.firstOrNull { it.lokasi == (lokasi ?: "TK") }
            ?: existingList.firstOrNull()
            ?: return "Baris stok $kodeProduk tidak ditemukan — penerimaan tidak bisa dibatalkan."
        // The 0.001 tolerance absorbs floating-point rounding, so stock equal to the quantity is
        // not rejected.
        if (row.stok + 0.001 < qty) {
            return "Stok $kodeProduk tinggal ${row.stok} pcs dari $qty pcs yang diterima (sisanya sudah terjual). Batalkan/retur penjualannya dulu, lalu ulangi."
        }
        val totalAfter = (row.stok - qty).coerceAtLeast(0.0)
        // Remaining value is the old stock value minus the removed quantity at the given unit
        // cost, so the average cost of what stays excludes the cancelled receipt: 10 pcs at 5000
        // minus 4 pcs at 6000 leaves 26000 over 6 pcs, about 4333.
        val nilaiAfter = row.stok * row.hpp - qty * hppPerUnit
        val removedRow = row.copy(
            hpp = if (totalAfter <= 0.001) 0.0 else (nilaiAfter / totalAfter).coerceAtLeast(0.0),
            produksi = (row.produksi - qty).coerceAtLeast(0.0),
            isSynced = 1
        ).setStokFisik(totalAfter)
        stock.upsert(removedRow)
        return null
    }

    /**
     * Menambah satu baris detail jurnal ke [details]: debet bila [naik],
     * kredit bila tidak. Nilai 0 dilewati.
     */
    private suspend fun createTitipReceiveCorrectionJournalTambah(
        details: MutableList<JurnalDetailEntity>,
        detail: JurnalDetailDao,
        headId: String,
        naik: Boolean,
        isSynced: Int,
        kodeAkun: String,
        namaAkun: String,
        ket: String,
        nilai: Double
    ) {
        if (nilai == 0.0) return
        details += tulisDetail(
            detail, headId, details.size, kodeAkun, namaAkun,
            debet = if (naik) nilai else 0.0,
            kredit = if (naik) 0.0 else nilai,
            keterangan = ket,
            isSynced = isSynced
        )
    }

    private fun overheadNamaLabel(overhead: ProductionOverheadCostEntity): String {
        return overhead.nama
    }

}
