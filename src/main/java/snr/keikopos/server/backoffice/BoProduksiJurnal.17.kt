package snr.keikopos.server.backoffice

import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.entity.JurnalDetailEntity

object BoProduksiJurnal {
    // Writes the closing journal for a consigned (titip) production order: the
    // remaining fabric and the fee correction. Nothing is written when both are zero.
    suspend fun createTitipCloseJournal(
        head: JurnalHeadDao,
        detail: JurnalDetailDao,
        connected: ConnectedAccountDao,
        noSpk: String,
        tanggal: Long,
        sisaHppKain: Double,
        koreksiFee: Double,
        userId: String,
        entityId: String,
        isSynced: Int
    ) {
        val sisaHpp = sisaHppKain.coerceAtLeast(0.0)
        val koreksi = koreksiFee.coerceAtLeast(0.0)
        // Negative inputs were clamped to zero above, so a negative remainder or correction never
        // produces reversed entries; it is simply dropped.
        if (sisaHpp <= 0.0 && koreksi <= 0.0) return
        val akunBarangJadi = akun(connected, "STOCK_BARANG_JADI", "1111031007")
        val akunBahanBaku = akun(connected, "STOCK_BAHAN_BAKU", "1111031005")
        val akunHutangRekanan = akun(connected, "HUTANG_JASA_REKANAN", "2211021003")
        val headId = idJurnal("ProductionOrder", entityId, "PRD-TITIP-TUTUP")
        // The head total is the sum of both adjustments, which matches the debit side of the rows
        // below, e.g. 50000 fabric + 20000 fee gives 70000.
        val total = sisaHpp + koreksi
        tulisHead(
            head,
            headId,
            tanggal,
            "PRD-TITIP-TUTUP",
            total,
            "Penyesuaian Tutup SPK Titip $noSpk" +
                (if (sisaHpp > 0) ", sisa kain ${sisaHpp.toLong()}" else "") +
                (if (koreksi > 0) ", koreksi fee ${koreksi.toLong()}" else ""),
            "ProductionOrder",
            noSpk,
            userId,
            isSynced
        )
        // rows.size is passed as each row's position, so lines are numbered 0..3 in write order
        // and shift down when the fabric block is skipped.
        val rows = mutableListOf<JurnalDetailEntity>()
        // Each block writes an equal debit and credit, keeping the journal balanced whichever
        // blocks run.
        if (sisaHpp > 0) {
            rows += tulisDetail(detail, headId, rows.size, akunBarangJadi, "Barang Jadi", sisaHpp, 0.0, "Sisa kain dibebankan ke hasil - $noSpk", isSynced)
            rows += tulisDetail(detail, headId, rows.size, akunBahanBaku, "Bahan Baku", 0.0, sisaHpp, "Sisa kain keluar - $noSpk", isSynced)
        }
        if (koreksi > 0) {
            rows += tulisDetail(detail, headId, rows.size, akunHutangRekanan, "Hutang Jasa Rekanan", koreksi, 0.0, "Koreksi fee rekanan - $noSpk", isSynced)
            rows += tulisDetail(detail, headId, rows.size, akunBarangJadi, "Barang Jadi", 0.0, koreksi, "Koreksi fee pada HPP barang jadi - $noSpk", isSynced)
        }
        detail.upsertDetails(rows)
    }
}
