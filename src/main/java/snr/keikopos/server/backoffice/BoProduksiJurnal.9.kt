package snr.keikopos.server.backoffice

import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao

object BoProduksiJurnal {

    // =========================================================================
    // DP / UANG MUKA REKANAN  (PRD-DP-REKANAN)
    //   Uang Muka Rekanan DEBIT / Kas KREDIT
    // =========================================================================
    suspend fun createRekananDpJournal(
        head: JurnalHeadDao, detail: JurnalDetailDao, connected: ConnectedAccountDao,
        noSpk: String, tanggal: Long, jumlah: Double, kodeAkunBayar: String,
        noRef: String? = null, userId: String = "", entityId: String, isSynced: Int = 1
    ) {
        // A zero or negative amount writes nothing, so no header or empty journal is ever left
        // behind.
        if (jumlah <= 0) return
        val akunUangMuka = akun(connected, "UANG_MUKA_REKANAN", "1111091004")
        // A blank payment account falls back to the mapped BANK account; any non-blank code is
        // used as given without lookup.
        val akunBayar = kodeAkunBayar.ifBlank { akun(connected, "BANK", "1111021001") }
        // The header id comes from the entity id and the journal type, so repeating a call for one
        // entity targets the same journal.
        val headId = idJurnal("ProductionPayment", entityId, "PRD-DP-REKANAN")

        tulisHead(head, headId, tanggal, "PRD-DP-REKANAN", jumlah,
            "DP/Uang Muka Rekanan $noSpk${noRef?.let { " ($it)" } ?: ""}",
            "ProductionPayment", noSpk, userId, isSynced)

        // The two lines balance: DP account debited and payment account credited by the same
        // amount, e.g. 500000.0 each.
        detail.upsertDetails(listOf(
            tulisDetail(detail, headId, 0, akunUangMuka, "Uang Muka Rekanan",
                jumlah, 0.0, "DP Rekanan - $noSpk", isSynced),
            tulisDetail(detail, headId, 1, akunBayar, "Kas/Bank",
                0.0, jumlah, "Pembayaran DP Rekanan - $noSpk", isSynced)
        ))
    }

}
