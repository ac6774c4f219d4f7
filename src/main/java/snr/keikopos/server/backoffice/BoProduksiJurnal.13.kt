package snr.keikopos.server.backoffice

import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.entity.JurnalDetailEntity

object BoProduksiJurnal {

    /**
     * JURNAL KOREKSI — PENAMBAHAN/PENGURANGAN FEE TITIP DI TAHAP RECEIVE.
     *
     * Selisih nilai persediaan (`deltaStok`) dicatat ke akun barang jadi dan selisih HPP
     * barang terjual (`deltaHppPenjualan`) ke akun HPP penjualan; lawannya adalah hutang
     * jasa rekanan sebesar jumlah keduanya. Tidak ada jurnal bila `deltaFee` nol.
     */
    suspend fun createTitipReceiveCorrectionJournal(
        head: JurnalHeadDao,
        detail: JurnalDetailDao,
        connected: ConnectedAccountDao,
        noSpk: String,
        tanggal: Long,
        deltaFee: Double,
        deltaStok: Double,
        deltaHppPenjualan: Double,
        userId: String,
        tahapInfo: String,
        entityId: String,
        isSynced: Int
    ) {
        // Only a zero fee change skips the journal; nonzero deltaFee with both deltas zero still
        // writes a header with no detail lines.
        if (deltaFee == 0.0) return
        val akunBarangJadi = akun(connected, "STOCK_BARANG_JADI", "1111031007")
        val akunHutangRekanan = akun(connected, "HUTANG_JASA_REKANAN", "2211021003")
        val akunHpp = akun(connected, "HPP_PENJUALAN", "5511011001")
        val naik = deltaFee > 0
        // The head id is built from entityId and the type, so repeated corrections for the same
        // order presumably reuse it.
        val headId = idJurnal("ProductionOrder", entityId, "PRD-TITIP-KOREKSI")
        tulisHead(
            head, headId, tanggal, "PRD-TITIP-KOREKSI", kotlin.math.abs(deltaFee),
            "Koreksi Biaya Terima Hasil Titip $noSpk${if (tahapInfo.isNotBlank()) " — $tahapInfo" else ""}${if (naik) ", fee naik" else ", fee turun"}",
            "ProductionOrder", noSpk, userId, isSynced
        )
        val details = ArrayList<JurnalDetailEntity>()
        // Penyesuaian stok barang jadi.
        tambah(details, detail, headId, naik, isSynced, akunBarangJadi, "Barang Jadi", "Koreksi nilai persediaan - $noSpk", kotlin.math.abs(deltaStok))
        // Penyesuaian HPP barang yang sudah dijual.
        tambah(details, detail, headId, naik, isSynced, akunHpp, "Harga Pokok Penjualan", "Koreksi HPP barang terjual - $noSpk", kotlin.math.abs(deltaHppPenjualan))
        // Absolute values are summed, so deltaStok and deltaHppPenjualan are assumed to share the
        // sign of deltaFee; mixed signs would leave the journal unbalanced.
        val totalBarang = kotlin.math.abs(deltaStok) + kotlin.math.abs(deltaHppPenjualan)
        if (totalBarang > 0) {
            // The offsetting line is credited when fee rises and debited when it falls, and equals
            // the sum of the two absolute amounts, so the journal balances only if tambah posts
            // both goods lines on the opposite side.
            details.add(tulisDetail(detail, headId, details.size, akunHutangRekanan, "Hutang Jasa Rekanan", if (naik) 0.0 else totalBarang, if (naik) totalBarang else 0.0, "Koreksi fee rekanan - $noSpk", isSynced))
        }
        detail.upsertDetails(details)
    }

}
