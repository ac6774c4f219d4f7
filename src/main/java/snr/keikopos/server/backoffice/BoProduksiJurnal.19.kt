package snr.keikopos.server.backoffice

import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.entity.JurnalDetailEntity

internal object BoProduksiJurnal {

    private const val HUTANG_JASA_REKANAN = "HUTANG_JASA_REKANAN"
    private const val STOCK_BARANG_JADI = "STOCK_BARANG_JADI"
    private const val PIUTANG_REKANAN = "PIUTANG_REKANAN"

    /**
     * Posts one balanced journal for a partner claim on rejected goods: credit finished goods for
     * the full claim, debit partner service payable up to serapUtang, and debit partner receivable
     * for the rest.
     */
    suspend fun createRekananReturnJournal(
        head: JurnalHeadDao,
        detail: JurnalDetailDao,
        connected: ConnectedAccountDao,
        noRetur: String,
        noSpk: String,
        tanggal: Long,
        nilaiKlaim: Double,
        serapUtang: Double,
        userId: String,
        sebab: String?,
        entityId: String,
        isSynced: Int
    ) {
        // Klaim rekanan ke barang reject: keluarkan barang jadi, serap dulu ke Hutang jasa
        // rekanan sebesar utang yang ada, sisanya (kalau rusaknya lebih dari utang) ditagihkan
        // ke rekanan sebagai piutang. Tanpa serapan utang, klaim penuh langsung jadi piutang.
        val klaim = nilaiKlaim.coerceAtLeast(0.0); if (klaim <= 0.0) return
        val akHutang = akun(connected, HUTANG_JASA_REKANAN, "2211021003")
        val akStock = akun(connected, STOCK_BARANG_JADI, "1111031007")
        val akPiutang = akun(connected, PIUTANG_REKANAN, "1111041004")
        // Absorption is clamped to 0..klaim, so debits never exceed the stock credit; e.g. klaim
        // 500, serapUtang 800 gives diserap 500, sisa 0.
        val diserap = serapUtang.coerceIn(0.0, klaim)
        // With klaim 500 and diserap 200, sisa is 300 and goes to the receivable.
        val sisa = (klaim - diserap).coerceAtLeast(0.0)
        val jId = idJurnal("ProductionReturn", entityId, "PRD-RETUR-REKANAN")
        tulisHead(head, jId, tanggal, "PRD-RETUR-REKANAN", klaim, "Retur/Klaim Rekanan $noRetur ($noSpk)" + (if (!sebab.isNullOrBlank()) " — $sebab" else "") + (if (sisa > 0) ", kelebihan jadi piutang ${sisa.toLong()}" else ""), "ProductionReturn", noRetur, userId, isSynced)
        // items.size supplies each detail's running index, so the add order fixes line order:
        // payable, receivable, then the stock credit.
        val items = mutableListOf<JurnalDetailEntity>()
        if (diserap > 0) items.add(tulisDetail(detail, jId, items.size, akHutang, "Hutang Jasa Rekanan", diserap, 0.0, "Klaim barang reject - $noSpk", isSynced))
        if (sisa > 0) items.add(tulisDetail(detail, jId, items.size, akPiutang, "Piutang Rekanan", sisa, 0.0, "Kelebihan klaim ditanggung rekanan - $noSpk", isSynced))
        items.add(tulisDetail(detail, jId, items.size, akStock, "Barang Jadi", 0.0, klaim, "Barang reject keluar - $noRetur", isSynced))
        detail.upsertDetails(items)
    }

}
