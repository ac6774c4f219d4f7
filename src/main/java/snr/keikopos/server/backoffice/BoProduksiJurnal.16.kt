package snr.keikopos.server.backoffice

import kotlin.math.abs
import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.entity.JurnalDetailEntity

object BoProduksiJurnal {

    /**
     * Finalisasi SPK Titip:
     *  - delta fee positif: debit barang jadi + kredit hutang jasa rekanan; sebaliknya bila negatif (fee turun)
     *  - DP sudah dibayar: kompensasi DP (debit Hutang rekanan / kredit Uang Muka)
     */
    suspend fun createTitipFinalFeeJournal(
        head: JurnalHeadDao,
        detail: JurnalDetailDao,
        connected: ConnectedAccountDao,
        noSpk: String,
        tanggal: Long,
        deltaFee: Double,
        dpDibayar: Double,
        userId: String = "",
        entityId: String,
        isSynced: Int = 1
    ) {
        // A negative down payment is treated as zero, so it never produces a reversed compensation
        // pair.
        val dp = dpDibayar.coerceAtLeast(0.0)
        // With no fee change and no down payment there is nothing to post, so no header is
        // written.
        if (deltaFee == 0.0 && dp <= 0.0) return
        val akunStock = akun(connected, "STOCK_BARANG_JADI", "1111031007")
        val akunHutang = akun(connected, "HUTANG_JASA_REKANAN", "2211021003")
        val akunUangMuka = akun(connected, "UANG_MUKA_REKANAN", "1111091004")
        // Header total equals the sum of debits, e.g. deltaFee -500 and dp 200 give 700, which is
        // also the sum of credits.
        val nominal = abs(deltaFee) + dp
        val headId = idJurnal("ProductionOrder", entityId, "PRD-TITIP-FINAL")
        tulisHead(head, headId, tanggal, "PRD-TITIP-FINAL", nominal,
            "Finalisasi Fee SPK Titip $noSpk" +
                (if (deltaFee != 0.0) ", fee ${deltaFee.toLong()}" else "") +
                (if (dp > 0) ", kompensasi DP ${dp.toLong()}" else ""),
            "ProductionOrder", noSpk, userId, isSynced)
        val rows = mutableListOf<JurnalDetailEntity>()
        if (deltaFee > 0) {
            // rows.size is read before each append, so detail lines are numbered 0, 1, 2, 3 in
            // posting order.
            rows += tulisDetail(detail, headId, rows.size, akunStock, "Barang Jadi",
                deltaFee, 0.0, "Fee rekanan masuk HPP barang jadi - $noSpk", isSynced)
            rows += tulisDetail(detail, headId, rows.size, akunHutang, "Hutang Jasa Rekanan",
                0.0, deltaFee, "Utang jasa rekanan (final) - $noSpk", isSynced)
        } else if (deltaFee < 0) {
            // A fee decrease reverses the pair, using -deltaFee so both amounts stay positive.
            rows += tulisDetail(detail, headId, rows.size, akunHutang, "Hutang Jasa Rekanan",
                -deltaFee, 0.0, "Koreksi fee turun (final) - $noSpk", isSynced)
            rows += tulisDetail(detail, headId, rows.size, akunStock, "Barang Jadi",
                0.0, -deltaFee, "Koreksi HPP barang jadi (final) - $noSpk", isSynced)
        }
        if (dp > 0) {
            rows += tulisDetail(detail, headId, rows.size, akunHutang, "Hutang Jasa Rekanan",
                dp, 0.0, "Kompensasi DP - $noSpk", isSynced)
            rows += tulisDetail(detail, headId, rows.size, akunUangMuka, "Uang Muka Rekanan",
                0.0, dp, "Pemakaian Uang Muka Rekanan - $noSpk", isSynced)
        }
        // All detail lines are saved in one call after the header, keeping each debit and credit
        // pair together.
        detail.upsertDetails(rows)
    }

}
