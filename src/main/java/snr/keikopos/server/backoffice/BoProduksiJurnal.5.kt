package snr.keikopos.server.backoffice

import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.dao.StockDao
import snr.keikopos.db.dao.gerak
import snr.keikopos.db.entities.StockEntity

object BoProduksiJurnal {

    /** Pembatalan produksi: WIP kembali ke Bahan Baku. */
    suspend fun createBatalJournal(
        head: JurnalHeadDao, detail: JurnalDetailDao, connected: ConnectedAccountDao,
        noSpk: String, tanggal: Long, totalBiayaBahan: Double, userId: String = "",
        entityId: String, isSynced: Int = 1
    ) {
        // A zero or negative cost writes no journal at all, so no empty header is left behind.
        if (totalBiayaBahan <= 0) return
        val akunWip = akun(connected, "STOCK_WIP", "1140")
        val akunBahan = akun(connected, "STOCK_BAHAN_BAKU", "1130")
        val headId = idJurnal("ProductionOrder", entityId, "PRD-START-BATAL")
        tulisHead(head, headId, tanggal, "PRD-START-BATAL", totalBiayaBahan,
            "Batal Produksi $noSpk", "ProductionOrder", noSpk, userId, isSynced)
        // Debit raw materials and credit WIP for the same amount, so the two lines balance.
        val details = listOf(
            tulisDetail(detail, headId, 0, akunBahan, "Bahan Baku",
                totalBiayaBahan, 0.0, "Bahan Baku kembali - $noSpk", isSynced),
            tulisDetail(detail, headId, 1, akunWip, "WIP",
                0.0, totalBiayaBahan, "WIP - $noSpk", isSynced)
        )
        detail.upsertDetails(details)
    }

    /** Tambah barang jadi ke stok; HPP dihitung ulang sebagai rata-rata tertimbang. */
    suspend fun addFinishedGoods(
        stock: StockDao, kodeProduk: String, lokasi: String?, qty: Double, hppPerUnit: Double
    ) {
        // A zero or negative quantity leaves stock untouched.
        if (qty <= 0) return
        val existingList = stock.selectByKode(kodeProduk)
        // Utamakan baris pada lokasi yang diminta, jika tidak ada pakai baris pertama.
        val existing = existingList.firstOrNull { it.lokasi == (lokasi ?: "TK") }
            ?: existingList.firstOrNull()
        if (existing == null) {
            stock.upsert(
                StockEntity(
                    sektorUuid(), kodeProduk, lokasi ?: "TK", null, null, null, hppPerUnit,
                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, qty, 0.0, sekarang(), 0, 1,
                    stok = qty, tipeProduk = "BARANG_JADI"
                )
            )
        } else {
            val newStok = existing.stok + qty
            // Weighted average: 10 units at 5000 plus 5 at 6500 gives (50000 + 32500) / 15 = 5500.
            // Falls back to the incoming cost when current stock is zero or negative, or the
            // incoming cost is not positive.
            val newHpp = if (existing.stok > 0 && hppPerUnit > 0)
                ((existing.hpp * existing.stok) + (hppPerUnit * qty)) / newStok
            else hppPerUnit
            // Only the last movement argument carries the quantity; all the other movement fields
            // stay zero.
            val moved = existing.gerak(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, qty)
            stock.upsert(
                moved.copy(
                    hpp = newHpp, tanggalUpdate = sekarang(), isSynced = 1,
                    tipeProduk = existing.tipeProduk ?: "BARANG_JADI"
                )
            )
        }
    }
}
