package snr.keikopos.server.backoffice

import kotlin.ranges.coerceAtMost
import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.entities.JurnalDetailEntity

object BoProduksiJurnal {
    private object JenisTrxProduksi {
        const val PRD_TITIP_TERIMA = "PRD-TITIP-TERIMA"
    }

    // Journal for receiving the results of titip production.
    suspend fun createTitipReceiveJournal(
        head: JurnalHeadDao,
        detail: JurnalDetailDao,
        connected: ConnectedAccountDao,
        noSpk: String,
        tanggal: Long,
        hppBahan: Double,
        feeRekanan: Double,
        qtyPcs: Double,
        userId: String,
        dpDibayar: Double,
        tahapInfo: String,
        entityId: String,
        isSynced: Int
    ) {
        val totalHpp = hppBahan + feeRekanan
        // Nothing is journaled when the combined cost is zero or negative, so no head is written
        // without detail lines.
        if (totalHpp <= 0) return
        val akunStok = akun(connected, "STOCK_BARANG_JADI", "1111031007")
        val akunBbb = akun(connected, "STOCK_BAHAN_BAKU", "1111031005")
        val akunHutang = akun(connected, "HUTANG_JASA_REKANAN", "2211021003")
        val headId = idJurnal("ProductionOrder", entityId, JenisTrxProduksi.PRD_TITIP_TERIMA)
        val keterangan = "Terima Hasil Titip $noSpk ($qtyPcs pcs)${if (tahapInfo.isNotBlank()) " — $tahapInfo" else ""}"
        tulisHead(
            head = head,
            headId = headId,
            tanggal = tanggal,
            jenisTrx = JenisTrxProduksi.PRD_TITIP_TERIMA,
            nominal = totalHpp,
            keterangan = keterangan,
            sourceTable = "ProductionOrder",
            sourceId = noSpk,
            userId = userId,
            isSynced = isSynced
        )
        val list = mutableListOf<JurnalDetailEntity>()
        // The debit to finished goods equals the sum of the two credits below. For example,
        // hppBahan 700 and feeRekanan 300 give a debit of 1000 against credits of 700 and 300.
        // list.size numbers the lines 0, 1, 2 in the order they are added.
        list.add(tulisDetail(detail, headId, list.size, akunStok, "Barang Jadi", totalHpp, 0.0, "Barang Jadi - $noSpk ($qtyPcs)", isSynced))
        // A zero cost part adds no credit line.
        if (hppBahan > 0) {
            list.add(tulisDetail(detail, headId, list.size, akunBbb, "Bahan Baku", 0.0, hppBahan, "Bahan Baku - $noSpk", isSynced))
        }
        if (feeRekanan > 0) {
            list.add(tulisDetail(detail, headId, list.size, akunHutang, "Hutang Jasa Rekanan", 0.0, feeRekanan, "Jasa Rekanan - $noSpk", isSynced))
        }
        // Kompensasi Uang Muka (DP) dari rekanan saat nerima barang di skenario titip
        // Debit Hutang Jasa Rekanan (kurangi hutang) / Kredit Uang Muka Rekanan (pakai uang muka)
        val dpPakai = dpDibayar.coerceAtMost(feeRekanan)
        // The debit and credit pair have the same amount, so the journal stays balanced.
        if (dpPakai > 0) {
            val akunUangMukaRekanan = akun(connected, "UANG_MUKA_REKANAN", "1111091004")
            list.add(
                tulisDetail(
                    detail,
                    headId,
                    list.size,
                    akunHutang,
                    "Hutang Jasa Rekanan",
                    dpPakai,
                    0.0,
                    "Kompensasi DP - $noSpk",
                    isSynced
                )
            )
            list.add(
                tulisDetail(
                    detail,
                    headId,
                    list.size,
                    akunUangMukaRekanan,
                    "Uang Muka Rekanan",
                    0.0,
                    dpPakai,
                    "Pemakaian Uang Muka Rekanan - $noSpk",
                    isSynced
                )
            )
        }
        // All detail lines are written in one batch after the head.
        detail.upsertDetails(list)
    }

}
