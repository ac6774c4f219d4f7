package snr.keikopos.server.backoffice

import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.entity.JurnalDetailEntity

object BoProduksiJurnal {
    // Writes the journal entries for the settlement of a contractor's guarantee (jaminan):
    // the guarantee is debited, split into the fee it pays off and the amount returned.
    suspend fun createJaminanPenyelesaianJournal(
        head: JurnalHeadDao,
        detail: JurnalDetailDao,
        connected: ConnectedAccountDao,
        noSpk: String,
        tanggal: Long,
        dipakai: Double,
        dikembalikan: Double,
        kodeAkunKembali: String,
        userId: String,
        entityId: String,
        isSynced: Int
    ) {
        val pakai = dipakai.coerceAtLeast(0.0)
        val balik = dikembalikan.coerceAtLeast(0.0)
        // Negative amounts were clamped to zero, so when both are zero nothing is written, neither
        // head nor details.
        if (pakai <= 0.0 && balik <= 0.0) return
        val akunJaminan = akun(connected, "JAMINAN_REKANAN", "2211021005")
        val akunHutangFee = akun(connected, "HUTANG_JASA_REKANAN", "2211021003")
        // A blank caller account falls back to the connected bank account.
        val akunKembali = kodeAkunKembali.ifBlank { akun(connected, "BANK", "1111021001") }
        val total = pakai + balik
        val jtxId = idJurnal("ProductionJaminan", entityId, "PRD-JAMINAN-SELESAI")
        tulisHead(
            head, jtxId, tanggal, "PRD-JAMINAN-SELESAI", total,
            "Penyelesaian Jaminan Rekanan ${noSpk}${if (pakai>0) ", melunasi fee ${pakai.toLong()}" else ""}${if (balik>0) ", dikembalikan ${balik.toLong()}" else ""}",
            "ProductionJaminan", noSpk, userId, isSynced
        )
        // rows.size serves as each line's sequence number, so numbering stays contiguous when a
        // zero line is skipped.
        val rows = mutableListOf<JurnalDetailEntity>()
        // One debit on the guarantee account for the full total, balanced by the fee and refund
        // credits below, so debits equal credits. Example: pakai 300, balik 700 gives a debit of
        // 1000 against credits of 300 and 700.
        if (total > 0) rows += tulisDetail(detail, jtxId, rows.size, akunJaminan, "Uang Jaminan Rekanan", total, 0.0, "Jaminan diselesaikan (SPK final) - $noSpk", isSynced)
        if (pakai > 0) rows += tulisDetail(detail, jtxId, rows.size, akunHutangFee, "Hutang Jasa Rekanan", 0.0, pakai, "Dilunasi dari jaminan - $noSpk", isSynced)
        if (balik > 0) rows += tulisDetail(detail, jtxId, rows.size, akunKembali, "Kas/Bank", 0.0, balik, "Kembali ke rekanan - $noSpk", isSynced)
        detail.upsertDetails(rows)
    }

}
