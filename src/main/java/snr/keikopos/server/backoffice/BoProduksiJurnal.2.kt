package snr.keikopos.server.backoffice

import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao

// This file holds one part of the object BoProduksiJurnal. It contains the code that
// books the journal entries for the start of a production order: the head entry and
// the WIP and raw-material detail lines. The members used here but declared in other
// parts are:
//   fun idJurnal(sourceTable: String, entityId: String, jenisTrx: String): String
//   private suspend fun akun(dao: ConnectedAccountDao, code: String, fallback: String): String
//   private suspend fun tulisHead(head: JurnalHeadDao, headId: String, tanggal: Long, jenisTrx: String, nominal: Double, keterangan: String, sourceTable: String, sourceId: String, userId: String, isSynced: Int)
//   private suspend fun tulisDetail(detail: JurnalDetailDao, headId: String, idx: Int, kodeAkun: String, namaAkun: String, debet: Double, kredit: Double, keterangan: String, isSynced: Int)
object BoProduksiJurnal {

    // ============================================================
    // MULAI PRODUKSI
    // Dr WIP, Cr Inventory Bahan Baku
    // ============================================================
    suspend fun createStartJournal(
        head: JurnalHeadDao,
        detail: JurnalDetailDao,
        connected: ConnectedAccountDao,
        noSpk: String,
        tanggal: Long,
        totalBiayaBahan: Double,
        userId: String = "",
        entityId: String,
        isSynced: Int = 1
    ) {
        // A zero or negative material cost books nothing, not even the head entry.
        if (totalBiayaBahan <= 0) return
        // Each account code comes from the connected-account mapping, with the literal code passed
        // as the fallback.
        val akunWip   = akun(connected, "STOCK_WIP", "1140")
        val akunBahan = akun(connected, "STOCK_BAHAN_BAKU", "1130")
        // The "PRD-START" type is passed both to build the id and as the head's type, so the two
        // stay consistent.
        val idMulai = idJurnal("ProductionOrder", entityId, "PRD-START")
        tulisHead(head, idMulai, tanggal, "PRD-START", totalBiayaBahan,
            "Mulai Produksi $noSpk", "ProductionOrder", noSpk, userId, isSynced)
        // Both lines carry the full total, so the entry balances: a total of 500000 gives a debit
        // of 500000 to WIP at index 0 and a credit of 500000 to Bahan Baku at index 1.
        detail.upsertDetails(listOf(
            tulisDetail(detail, idMulai, 0, akunWip, "WIP", totalBiayaBahan, 0.0,
                "WIP - $noSpk", isSynced),
            tulisDetail(detail, idMulai, 1, akunBahan, "Bahan Baku", 0.0, totalBiayaBahan,
                "Bahan Baku - $noSpk", isSynced)
        ))
    }

}
