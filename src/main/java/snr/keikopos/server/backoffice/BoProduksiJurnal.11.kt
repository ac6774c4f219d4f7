package snr.keikopos.server.backoffice

import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.entities.JurnalDetailEntity

object BoProduksiJurnal {
    // Writes the journal that reverses a supplier (rekanan) payment or DP: the head entry,
    // the detail lines (cash/bank, optional PPh 23, counter account), then upserts the details.
    suspend fun createRekananPaymentCancelJournal(
        head: JurnalHeadDao, detail: JurnalDetailDao, connected: ConnectedAccountDao,
        noSpk: String, tanggal: Long, jumlah: Double,
        kodeAkunBayar: String, jenis: String = "CICILAN", userId: String = "",
        pph23: Double = 0.0, entityId: String, isSynced: Int = 1
    ) {
        // Zero or negative amounts write nothing, so no journal head is left without its detail
        // lines.
        if (jumlah <= 0.0) return
        val isDp = jenis == "DP"; val lbl = if (isDp) "DP" else "Bayar Jasa"
        val bankLbl = kodeAkunBayar.ifBlank { akun(connected, "BANK", "1111021001") }
        // PPh 23 is only split out for non-DP payments and is clamped to 0..jumlah, so the cash
        // line never goes negative.
        val clampPph = if (isDp) 0.0 else pph23.coerceIn(0.0, jumlah)
        // Example: jumlah 1,000,000 with pph23 20,000 gives net 980,000 on Kas/Bank.
        val net = jumlah - clampPph
        val jsonLink = "ProductionPayment"; val jcBatal = if (isDp) "PRD-DP-REKANAN-BATAL" else "PRD-BAYAR-REKANAN-BATAL"
        val headId = idJurnal(jsonLink, entityId, jcBatal)
        tulisHead(head, headId, tanggal, jcBatal, jumlah, "Pembatalan $lbl Rekanan $noSpk", jsonLink, noSpk, userId, isSynced)
        val debetLawan = if (isDp) akun(connected, "UANG_MUKA_REKANAN", "1111091004") else akun(connected, "HUTANG_JASA_REKANAN", "2211021003")
        val debetLawanLabel = if (isDp) "Uang Muka Rekanan" else "Hutang Jasa Rekanan"
        val details = mutableListOf<JurnalDetailEntity>()
        details.add(tulisDetail(detail, headId, 0, bankLbl, "Kas/Bank", net, 0.0, "Pembatalan ${if (isDp) "DP" else "Pembayaran"} Rekanan - $noSpk", isSynced))
        if (clampPph > 0.0) {
            // The line index follows the list size, so lines stay numbered 0..n-1 whether or not
            // the PPh line is present.
            val idx = details.size
            details.add(tulisDetail(detail, headId, idx, akun(connected, "HUTANG_PPH23", "2211021003"), "Hutang PPh 23", clampPph, 0.0, "Pembatalan Potongan PPh 23 - $noSpk", isSynced))
        }
        // The counter account line carries the full jumlah as credit, balancing net plus PPh 23 on
        // the debit side.
        details.add(tulisDetail(detail, headId, details.size, debetLawan, debetLawanLabel, 0.0, jumlah, "Pembatalan - $noSpk", isSynced))
        detail.upsertDetails(details)
    }

}
