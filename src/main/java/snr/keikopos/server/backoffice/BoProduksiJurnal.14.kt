package snr.keikopos.server.backoffice

import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao

object BoProduksiJurnal {

    /**
     * Builds the journal for receiving a contractor's guarantee deposit (jaminan rekanan):
     * writes the journal head and two detail lines, then upserts the details.
     */
    suspend fun createJaminanTerimaJournal(
        head: JurnalHeadDao,
        detail: JurnalDetailDao,
        connected: ConnectedAccountDao,
        noSpk: String,
        tanggal: Long,
        jumlah: Double,
        kodeAkunTerima: String,
        noRef: String? = null,
        userId: String = "",
        entityId: String,
        isSynced: Int = 1
    ) {
        // Zero or negative amounts write nothing, neither head nor details.
        if (jumlah <= 0.0) return

        // The second argument is used when no connected account is configured for the key.
        val akunJaminan = akun(connected, "JAMINAN_REKANAN", "2211021005")
        val akunKas     = if (kodeAkunTerima.isNotBlank()) kodeAkunTerima
        else akun(connected, "BANK", "1111021001")

        // The head id is built from the source type, entity id and journal code, and the same id
        // is passed to both detail lines so they attach to this head.
        val headId = idJurnal("ProductionJaminan", entityId, "PRD-JAMINAN-TERIMA")
        val ref    = if (noRef != null) " ($noRef)" else ""

        tulisHead(head, headId, tanggal, "PRD-JAMINAN-TERIMA", jumlah,
            "Terima Uang Jaminan Rekanan $noSpk$ref",
            "ProductionJaminan", noSpk, userId, isSynced)

        // Debit Kas/Bank and credit the guarantee liability with the same amount, so the two lines
        // balance.
        val detailKas = tulisDetail(detail, headId, 0, akunKas, "Kas/Bank",
            jumlah, 0.0, "Terima jaminan rekanan - $noSpk", isSynced)

        val detailJaminan = tulisDetail(detail, headId, 1, akunJaminan, "Uang Jaminan Rekanan",
            0.0, jumlah, "Jaminan rekanan (liabilitas) - $noSpk", isSynced)

        // Both detail lines are saved in one upsert call.
        detail.upsertDetails(listOf(detailKas, detailJaminan))
    }

}
