package snr.keikopos.server.backoffice

import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao

object BoProduksiJurnal {

    // Writes the journal entries for a payment to a contractor (rekanan): the head entry,
    // the debit and credit detail lines, and the withholding tax (PPh 23) line.
    suspend fun createRekananPaymentJournal(
        head: JurnalHeadDao,
        detail: JurnalDetailDao,
        connected: ConnectedAccountDao,
        noSpk: String, tanggal: Long, jumlah: Double,
        kodeAkunBayar: String, noRef: String? = null, sisaSetelahBayar: Double = 0.0,
        userId: String = "", pph23: Double = 0.0, entityId: String, isSynced: Int = 1
    ) {
        // A zero or negative amount writes no head and no details.
        if (jumlah <= 0.0) return
        val akunHutangRekanan = akun(connected, "HUTANG_JASA_REKANAN", "2211021003")
        // A blank payment account falls back to the connected BANK account.
        val akunBayar         = kodeAkunBayar.ifBlank { akun(connected, "BANK", "1111021001") }
        val akunPph           = akun(connected, "HUTANG_PPH23", "2211021003")
        // PPh is clamped to 0..jumlah, so netto never goes negative; e.g. jumlah 1,000,000 with
        // pph23 150,000 gives netto 850,000.
        val pph = pph23.coerceIn(0.0, jumlah)
        val netto = jumlah - pph
        val headId = idJurnal("ProductionPayment", entityId, "PRD-BAYAR-REKANAN")
        // Amounts in the description are truncated to whole units by toLong.
        val ketSisa = if (sisaSetelahBayar > 0) ", sisa ${sisaSetelahBayar.toLong()}" else " (lunas)"
        val ketPph  = if (pph > 0) ", PPh23 ${pph.toLong()}" else ""
        val s4 = noRef?.let { " ($it)" } ?: ""
        tulisHead(head, headId, tanggal, "PRD-BAYAR-REKANAN", jumlah,
            "Bayar Jasa Rekanan $noSpk$s4$ketSisa$ketPph",
            "ProductionPayment", noSpk, userId, isSynced)
        val details = mutableListOf(
            tulisDetail(detail, headId, 0, akunHutangRekanan, "Hutang Jasa Rekanan", jumlah, 0.0, "Pelunasan Jasa Rekanan - $noSpk", isSynced),
            tulisDetail(detail, headId, 1, akunBayar, "Kas/Bank", 0.0, netto, "Pembayaran Rekanan - $noSpk", isSynced)
        )
        if (pph > 0) {
            // Credits netto plus pph equal the single debit of jumlah, so the journal balances;
            // the line number continues after the two lines above.
            details.add(tulisDetail(detail, headId, details.size, akunPph, "Hutang PPh 23", 0.0, pph, "Potongan PPh 23 - $noSpk", isSynced))
        }
        detail.upsertDetails(details)
    }

}
