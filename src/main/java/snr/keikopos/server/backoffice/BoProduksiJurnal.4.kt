package snr.keikopos.server.backoffice

import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.entities.JurnalDetailEntity

object BoProduksiJurnal {
    /**
     * Jurnal produksi selesai.
     * Outputnya dibagi dua: barang jadi dan produk gagal.
     * Biaya gagal dipindah dari WIP ke akun Biaya Produksi Gagal.
     *
     *   PRD-COMPLETE:
     *     DEBIT  1150 Stock Barang Jadi  (biayaSelesai)
     *     DEBIT  6120 Biaya Produksi Gagal (biayaGagal)                        ← kalau biayaGagal > 0
     *     CREDIT 1140 WIP Produksi  (totalBiaya)
     */
    suspend fun createCompleteJournal(
        head: JurnalHeadDao, detail: JurnalDetailDao, connected: ConnectedAccountDao,
        noSpk: String, tanggal: Long, totalHpp: Double,
        qtySelesai: Double, qtyGagal: Double,
        userId: String, entityId: String, isSynced: Int
    ) {
        // Nothing is written when there is no cost or no output; this also keeps the per-unit
        // division below from dividing by zero or producing a negative cost.
        if (totalHpp <= 0.0 || (qtySelesai + qtyGagal) <= 0.0) return
        // Cost is shared evenly per unit between good and failed output, e.g. 1000 over 8 done
        // plus 2 failed gives 100 per unit: 800 to finished goods, 200 to failure.
        val biayaPerUnit  = totalHpp / (qtySelesai + qtyGagal)
        val biayaSelesai  = biayaPerUnit * qtySelesai   // biaya untuk barang jadi
        val biayaGagal    = biayaPerUnit * qtyGagal     // biaya untuk produk gagal
        // Summing the two parts keeps the WIP credit equal to the debits, so the entry balances
        // even if this total differs slightly from totalHpp by rounding.
        val totalBiaya    = biayaSelesai + biayaGagal   // total yang keluar dari WIP

        val akunBarangJadi = akun(connected, "STOCK_BARANG_JADI", "1150")
        val akunWip = akun(connected, "STOCK_WIP", "1140")
        val biayaProduksiGagal = akun(connected, "PROD_BIAYA_GAGAL", "6120")

        val headId = idJurnal("ProductionOrder", entityId, "PRD-COMPLETE")
        tulisHead(head, headId, tanggal, "PRD-COMPLETE", totalBiaya,
            "Selesai Produksi $noSpk ($qtySelesai jadi, $qtyGagal gagal)",
            "ProductionOrder", noSpk, userId, isSynced)

        val entries = mutableListOf<JurnalDetailEntity>()
        var idx = 0
        entries += tulisDetail(detail, headId, idx++, akunBarangJadi, "Barang Jadi",
            biayaSelesai, 0.0, "Barang Jadi - $noSpk ($qtySelesai)", isSynced)
        // The failure debit row is skipped when nothing failed, so line indexes stay consecutive.
        if (biayaGagal > 0.0) {
            entries += tulisDetail(detail, headId, idx++, biayaProduksiGagal, "Biaya Gagal",
                biayaGagal, 0.0, "Produk Gagal - $noSpk ($qtyGagal)", isSynced)
        }
        entries += tulisDetail(detail, headId, idx++, akunWip, "WIP",
            0.0, totalBiaya, "WIP - $noSpk", isSynced)
        // Rows are collected first and saved in one upsert call.
        detail.upsertDetails(entries)
    }
}
