package snr.keikopos.server.backoffice

import java.time.LocalDate
import kotlin.time.Clock
import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.util.DateTimeUtils

object BoProduksiJurnal {

    // Kode fungsi connected-account.
    const val FUNC_BAHAN_BAKU        = "STOCK_BAHAN_BAKU"
    const val FUNC_WIP                = "STOCK_WIP"
    const val FUNC_BARANG_JADI        = "STOCK_BARANG_JADI"
    const val FUNC_BIAYA_GAGAL        = "PROD_BIAYA_GAGAL"
    const val FUNC_SELISIH            = "PROD_SELISIH"
    const val FUNC_BANK               = "BANK"
    const val FUNC_HUTANG_REKANAN     = "HUTANG_JASA_REKANAN"
    const val FUNC_HUTANG_PPH23       = "HUTANG_PPH23"
    const val FUNC_UANG_MUKA_REKANAN   = "UANG_MUKA_REKANAN"
    const val FUNC_JAMINAN_REKANAN     = "JAMINAN_REKANAN"
    const val FUNC_PIUTANG_REKANAN     = "PIUTANG_REKANAN"
    const val FUNC_HPP_PENJUALAN       = "HPP_PENJUALAN"

    /**
     * The ID is built only from the source table, entity and transaction type. Re-posting the same
     * source transaction therefore targets the same journal head instead of creating a duplicate.
     */
    fun idJurnal(sourceTable: String, entityId: String, jenisTrx: String) =
        "JRN-$sourceTable-$entityId-$jenisTrx"

    // Nomor jurnal: "JU" + yyMMdd hari ini + urutan 4 digit.
    suspend fun nomorJurnal(head: JurnalHeadDao, tanggal: Long): String {
        // The date part of the number comes from LocalDate.now() in the system default zone. It
        // does not come from tanggal.
        val tgl = LocalDate.now()
        val hari = (tgl.year % 100).toString().padStart(2, '0') +
                tgl.monthValue.toString().padStart(2, '0') +
                tgl.dayOfMonth.toString().padStart(2, '0')
        val prefix = "JU$hari"
        // The sequence relies on the maximum existing noTrx for the prefix. Two concurrent calls
        // can read the same maximum.
        val terakhir = head.getMaxNoTrxWithPrefix(prefix)
        // The next sequence number is the numeric suffix after the prefix plus one. For example,
        // if the last number is prefix + "0007", the next is prefix + "0008". With no match or a
        // non-numeric suffix, numbering starts at 1. padStart never truncates, so a tenth-thousand
        // entry becomes five digits.
        val seq = (terakhir?.removePrefix(prefix)?.toIntOrNull() ?: 0) + 1
        return prefix + seq.toString().padStart(4, '0')
    }

    /**
     * Detail IDs are derived from the head ID and line index, so the same index under the same
     * head always maps to the same ID.
     */
    private fun detailId(headId: String, idx: Int) = "JRD-$headId-$idx"

    private fun sekarang() = Clock.System.now().toEpochMilliseconds()

    /**
     * A mapped account for the function code takes precedence. The fallback code is used only when
     * no mapping row exists.
     */
    private suspend fun akun(dao: ConnectedAccountDao, code: String, fallback: String): String =
        dao.selectByFunctionCode(code)?.kodeAkun ?: fallback

    private suspend fun tulisHead(
        head: JurnalHeadDao,
        headId: String,
        tanggal: Long,
        jenisTrx: String,
        nominal: Double,
        keterangan: String,
        sourceTable: String,
        sourceId: String,
        userId: String,
        isSynced: Int,
    ) {
        // An existing head keeps its noTrx, so re-posting does not consume a new number. Only a
        // new head draws one.
        val ada = head.selectHeadById(headId)
        val noTrx = ada?.noTrx ?: nomorJurnal(head, tanggal)
        // Every head written here is marked as autoposted (isAutoposting = 1).
        head.upsertHead(
            JurnalHeadEntity(
                id = headId,
                noTrx = noTrx,
                tanggal = DateTimeUtils.millisKeStringTanggal(tanggal),
                jenisTrx = jenisTrx,
                nominal = nominal,
                keterangan = keterangan,
                sourceTable = sourceTable,
                sourceId = sourceId,
                isAutoposting = 1,
                createdBy = userId,
                createdAt = sekarang(),
                isSynced = isSynced
            )
        )
    }

    private suspend fun tulisDetail(
        detail: JurnalDetailDao,
        headId: String,
        idx: Int,
        kodeAkun: String,
        namaAkun: String,
        debet: Double,
        kredit: Double,
        keterangan: String,
        isSynced: Int,
    ) = JurnalDetailEntity(
        id = detailId(headId, idx),
        headId = headId,
        urutan = idx,
        kodeAkun = kodeAkun,
        namaAkun = namaAkun,
        debet = debet,
        kredit = kredit,
        keterangan = keterangan,
        createdAt = sekarang(),
        isSynced = isSynced
    )

    // Isi akun default hanya untuk kode fungsi yang belum terpetakan.
    suspend fun seedAccounts(dao: ConnectedAccountDao) {
        val defaults = listOf(
            ConnectedAccountEntity("CA_STOCK_BAHAN_BAKU", FUNC_BAHAN_BAKU, "1111031005", "Persediaan Bahan Baku"),
            ConnectedAccountEntity("CA_STOCK_WIP", FUNC_WIP, "1111031006", "Persediaan Dalam Proses (WIP)"),
            ConnectedAccountEntity("CA_STOCK_BARANG_JADI", FUNC_BARANG_JADI, "1111031007", "Persediaan Barang Jadi"),
            ConnectedAccountEntity("CA_PROD_BIAYA_GAGAL", FUNC_BIAYA_GAGAL, "5511011008", "Biaya Produksi Gagal"),
            ConnectedAccountEntity("CA_PROD_SELISIH", FUNC_SELISIH, "5511011009", "Selisih Produksi"),
            ConnectedAccountEntity("CA_BANK", FUNC_BANK, "1111021001", "Bank"),
            ConnectedAccountEntity("CA_HUTANG_JASA_REKANAN", FUNC_HUTANG_REKANAN, "2211021003", "Hutang Jasa Rekanan (Maklon)"),
            ConnectedAccountEntity("CA_HUTANG_PPH23", FUNC_HUTANG_PPH23, "2221021004", "Hutang PPh 23 (potongan jasa rekanan) — bisa dipetakan ke akun pajak sendiri"),
            ConnectedAccountEntity("CA_UANG_MUKA_REKANAN", FUNC_UANG_MUKA_REKANAN, "1111091004", "Uang Muka Rekanan (DP maklon)"),
            ConnectedAccountEntity("CA_JAMINAN_REKANAN", FUNC_JAMINAN_REKANAN, "2211021005", "Uang Jaminan Rekanan (liabilitas — dikembalikan saat SPK final)"),
            ConnectedAccountEntity("CA_PIUTANG_REKANAN", FUNC_PIUTANG_REKANAN, "1111041004", "Piutang Lainnya (kelebihan klaim retur rekanan)"),
            ConnectedAccountEntity("CA_HPP_PENJUALAN", FUNC_HPP_PENJUALAN, "5511011001", "Harga Pokok Penjualan (koreksi biaya hasil produksi yang sudah terjual)"),
        )
        for (d in defaults) {
            // Only missing function codes are inserted, so an account the user has remapped is
            // never overwritten. Running the seed again has no effect once every code is mapped.
            if (dao.selectByFunctionCode(d.functionCode) == null) dao.upsert(d)
        }
    }
}
