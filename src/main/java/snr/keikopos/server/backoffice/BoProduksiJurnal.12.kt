package snr.keikopos.server.backoffice

import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.entity.JurnalDetailEntity
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object BoProduksiJurnal {
    // ─────────────────────────────────────────────────────────────────
    // PEMBATALAN TERIMA HASIL TITIP
    // ─────────────────────────────────────────────────────────────────

    /**
     * Membatalkan jurnal "Terima Hasil Titip" dengan potongan DP dibalik:
     *
     *   Dr Stock Bahan Baku            hppBahan
     *   Dr Uang Muka Rekanan           dpDipakai        (aset kembali)
     *   Dr Hutang Jasa Rekanan         (feeAfterDp)
     *   Cr Stock Barang Jadi                                    (totalHpp)
     *
     * Aturan:
     *   - [totalHpp] <= 0 → no-op.
     *   - Id jurnal dibentuk dari [entityId] dengan jenis "PRD-TITIP-TERIMA-BATAL".
     */
    suspend fun createTitipReceiveReversalJournal(
        head: JurnalHeadDao,
        detail: JurnalDetailDao,
        connected: ConnectedAccountDao,
        noSpk: String,
        tanggal: Long,
        hppBahan: Double,
        feeRekanan: Double,
        qtyPcs: Double,
        userId: String = "",
        dpDibatalkan: Double = 0.0,
        tahapInfo: String = "",
        entityId: String,
        isSynced: Int = 1,
    ) {
        val totalHpp = hppBahan + feeRekanan
        // Nothing is written when there is no cost to reverse, so no empty head is left behind.
        if (totalHpp <= 0.0) return

        val accBarang = akun(connected, "STOCK_BARANG_JADI", "1111031007")
        val accBahan = akun(connected, "STOCK_BAHAN_BAKU", "1111031005")
        val accHutang = akun(connected, "HUTANG_JASA_REKANAN", "2211021003")
        val accUangMuka = akun(connected, "UANG_MUKA_REKANAN", "1111091004")

        // The DP applied is clamped to 0..feeRekanan, so a DP larger than the fee never pushes the
        // payable negative; e.g. fee 300, DP 500 gives dpDipakai 300 and feeAfterDp 0.
        val dpDipakai = dpDibatalkan.coerceIn(0.0, feeRekanan)
        val feeAfterDp = (feeRekanan - dpDipakai).coerceAtLeast(0.0)

        // The id is built from entityId and the reversal type, so running this again for the same
        // entity targets the same journal head.
        val headId = idJurnal("ProductionOrder", entityId, "PRD-TITIP-TERIMA-BATAL")
        val ket = "Pembatalan Terima Hasil Titip $noSpk ($qtyPcs pcs)" +
            (if (tahapInfo.isNotBlank()) " — $tahapInfo" else "")
        tulisHead(head, headId, tanggal, "PRD-TITIP-TERIMA-BATAL", totalHpp, ket,
            "ProductionOrder", noSpk, userId, isSynced)

        val details = mutableListOf<JurnalDetailEntity>()
        if (hppBahan > 0) {
            // details.size is passed as the line index, so indexes stay contiguous even when
            // zero-amount lines are skipped.
            details += tulisDetail(detail, headId, details.size, accBahan, "Bahan Baku",
                hppBahan, 0.0, "Bahan Baku kembali - $noSpk", isSynced)
        }
        if (dpDipakai > 0) {
            details += tulisDetail(detail, headId, details.size, accUangMuka, "Uang Muka Rekanan",
                dpDipakai, 0.0, "Uang muka jadi aset lagi - $noSpk", isSynced)
        }
        if (feeAfterDp > 0) {
            details += tulisDetail(detail, headId, details.size, accHutang, "Hutang Jasa Rekanan",
                feeAfterDp, 0.0, "Hutang jasa dibatalkan - $noSpk", isSynced)
        }
        // The credit always carries totalHpp, and the debits sum to hppBahan + dpDipakai +
        // feeAfterDp; this balances only while feeRekanan is not negative.
        details += tulisDetail(detail, headId, details.size, accBarang, "Barang Jadi",
            0.0, totalHpp, "Barang Jadi keluar - $noSpk ($qtyPcs)", isSynced)
        // All detail lines are written together, after the head.
        detail.upsertDetails(details)
    }
}
