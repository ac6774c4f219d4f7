/*
 * Posts double-entry journals for production orders, consignment (titip) production and contractor
 * (rekanan) payments, and keeps stock rows and their weighted HPP in step. Every journal method
 * looks up account codes through the connected-account mapping, with a hard-coded fallback for
 * each. It writes one head through tulisHead under a deterministic id from idJurnal, then stores
 * the detail entities built by tulisDetail in a single upsertDetails call, so posting the same
 * entity and transaction type again replaces the same head. The stock methods read rows by product
 * code, prefer the requested location (default "TK") and upsert a copied row with a new hpp and
 * timestamp.
 */
package snr.keikopos.server.backoffice

import java.time.LocalDate
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlin.text.isBlank
import kotlin.text.take
import kotlin.time.Clock
import snr.keikopos.db.dao.BillOfMaterialsDao
import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.dao.ProductionMaterialUseDao
import snr.keikopos.db.dao.ProductionPlanDao
import snr.keikopos.db.dao.ProductionResultDao
import snr.keikopos.db.dao.StockDao
import snr.keikopos.db.dao.gerak
import snr.keikopos.db.dao.setStokFisik
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.util.DateTimeUtils

/**
 * Holds no state of its own: every method receives its DAOs as arguments, so the only shared data
 * are the constants here and whatever the DAOs store.
 */
object BoProduksiJurnal {

    // Kode fungsi connected-account.
    const val FUNC_BAHAN_BAKU        = "STOCK_BAHAN_BAKU"
    /**
     * seedAccounts uses these codes, but the journal methods look accounts up with string literals
     * of the same values. Changing a constant here therefore changes what is seeded, not what
     * those methods query.
     */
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
     * Builds a deterministic id: sourceTable "ProductionOrder", entityId "42" and jenisTrx
     * "PRD-START" give "JRN-ProductionOrder-42-PRD-START". Detail ids are derived from this id
     * too, so posting the same transaction for the same entity again upserts over the earlier
     * journal instead of adding a second one.
     */
    fun idJurnal(sourceTable: String, entityId: String, jenisTrx: String) =
        "JRN-$sourceTable-$entityId-$jenisTrx"

    // Nomor jurnal: "JU" + yyMMdd hari ini + urutan 4 digit.
    suspend fun nomorJurnal(head: JurnalHeadDao, tanggal: Long): String {
        // The date part of the number comes from LocalDate.now() on the machine running the code,
        // written as two-digit year, month and day.
        val tgl = LocalDate.now()
        val hari = (tgl.year % 100).toString().padStart(2, '0') +
                tgl.monthValue.toString().padStart(2, '0') +
                tgl.dayOfMonth.toString().padStart(2, '0')
        val prefix = "JU$hari"
        // Takes the highest stored number for this prefix from the DAO and strips the prefix. A
        // missing number, or a suffix that is not an integer, restarts the count at 1. A last
        // number ending "0041" gives sequence 42, written "0042". padStart only pads, so sequence
        // 10000 yields five digits.
        val terakhir = head.getMaxNoTrxWithPrefix(prefix)
        val seq = (terakhir?.removePrefix(prefix)?.toIntOrNull() ?: 0) + 1
        return prefix + seq.toString().padStart(4, '0')
    }

    /**
     * The id is the head id plus the line index, so a detail row is identified by its position in
     * the journal, not by its content.
     */
    private fun detailId(headId: String, idx: Int) = "JRD-$headId-$idx"

    /**
     * Current time in epoch milliseconds from kotlin.time.Clock, stored as the update timestamp on
     * stock rows and material-use records.
     */
    private fun sekarang() = Clock.System.now().toEpochMilliseconds()

    /**
     * Returns the account code mapped to the function code, or the caller's fallback when the DAO
     * finds no mapping. Each call is a separate DAO lookup.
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
        // Reusing the stored noTrx keeps a journal's number stable when it is posted again. Only a
        // head id not seen before takes a new sequence number from nomorJurnal.
        val ada = head.selectHeadById(headId)
        val noTrx = ada?.noTrx ?: nomorJurnal(head, tanggal)
        // Heads written here are always marked isAuto = 1, and the epoch-millisecond date is
        // converted to the string form by DateTimeUtils.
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
                isAuto = 1,
                userId = userId,
                isSynced = isSynced
            )
        )
    }

    /**
     * Only builds the entity and writes nothing. Callers collect the results and store them
     * together through upsertDetails. Every caller passes one of debet and kredit as 0.0, so each
     * line sits on one side only.
     */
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
        idx = idx,
        kodeAkun = kodeAkun,
        namaAkun = namaAkun,
        debet = debet,
        kredit = kredit,
        keterangan = keterangan,
        isSynced = isSynced
    )

    // Isi akun default hanya untuk kode fungsi yang belum terpetakan.
    suspend fun seedAccounts(dao: ConnectedAccountDao) {
        // Each default pairs a function code with an account code and name, and its id is "CA_"
        // plus the function code.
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
            // Inserts only when the function code has no mapping yet, so repeated calls leave
            // existing or remapped accounts untouched.
            if (dao.selectByFunctionCode(d.functionCode) == null) dao.upsert(d)
        }
    }

    // This file holds one part of the object BoProduksiJurnal. It contains the code that
    // books the journal entries for the start of a production order: the head entry and
    // the WIP and raw-material detail lines. The members used here but declared in other
    // parts are:
    //   fun idJurnal(sourceTable: String, entityId: String, jenisTrx: String): String
    //   private suspend fun akun(dao: ConnectedAccountDao, code: String, fallback: String): String
    //   private suspend fun tulisHead(head: JurnalHeadDao, headId: String, tanggal: Long, jenisTrx: String, nominal: Double, keterangan: String, sourceTable: String, sourceId: String, userId: String, isSynced: Int)
    //   private suspend fun tulisDetail(detail: JurnalDetailDao, headId: String, idx: Int, kodeAkun: String, namaAkun: String, debet: Double, kredit: Double, keterangan: String, isSynced: Int)

    // ============================================================
    // MULAI PRODUKSI
    // Dr WIP, Cr Inventory Bahan Baku
    // ============================================================
    suspend fun createStartJournal(
        head: JurnalHeadDao,
        detail: JurnalDetailDao,
        connected: ConnectedAccountDao,
        noSpk: String,
        tanggal: Long,
        totalBiayaBahan: Double,
        userId: String = "",
        entityId: String,
        isSynced: Int = 1
    ) {
        // A zero or negative material total posts nothing.
        if (totalBiayaBahan <= 0) return
        val akunWip   = akun(connected, "STOCK_WIP", "1140")
        val akunBahan = akun(connected, "STOCK_BAHAN_BAKU", "1130")
        // The fixed jenis PRD-START allows one start journal per entityId: a second call replaces
        // the amounts of the first instead of adding to them.
        val idMulai = idJurnal("ProductionOrder", entityId, "PRD-START")
        tulisHead(head, idMulai, tanggal, "PRD-START", totalBiayaBahan,
            "Mulai Produksi $noSpk", "ProductionOrder", noSpk, userId, isSynced)
        detail.upsertDetails(listOf(
            tulisDetail(detail, idMulai, 0, akunWip, "WIP", totalBiayaBahan, 0.0,
                "WIP - $noSpk", isSynced),
            tulisDetail(detail, idMulai, 1, akunBahan, "Bahan Baku", 0.0, totalBiayaBahan,
                "Bahan Baku - $noSpk", isSynced)
        ))
    }



    // Debits WIP for the total overhead and credits each payment account
    // (falling back to the cash account when an item has none).
    suspend fun createOverheadJournal(
        head: JurnalHeadDao,
        detail: JurnalDetailDao,
        connected: ConnectedAccountDao,
        noSpk: String,
        tanggal: Long,
        items: List<ProductionOverheadCostEntity>,
        userId: String = "",
        entityId: String,
        isSynced: Int = 1
    ) {
        // An empty list, or items whose costs sum to zero or less, return before anything is
        // written, even if some single items are positive.
        if (items.isEmpty()) return
        val akunWip = akun(connected, "STOCK_WIP", "1111031006")
        val total = items.sumOf { it.biaya }
        if (total <= 0.0) return

        val jurnalIdOverhead = idJurnal(
            sourceTable = "ProductionOrder",
            entityId = entityId,
            jenisTrx = "PRD-OVERHEAD"
        )
        // The description lists each item's labelBeban, joined with ", ".
        val ketOverhead = "Overhead Produksi $noSpk (${items.joinToString { it.labelBeban }})"
        tulisHead(head, jurnalIdOverhead, tanggal, "PRD-OVERHEAD", total, ketOverhead, "ProductionOrder", noSpk, userId, isSynced)

        val detailOverhead = mutableListOf<JurnalDetailEntity>()
        detailOverhead.add(
            tulisDetail(detail, jurnalIdOverhead, 0, akunWip, "WIP", total, 0.0, "Overhead - $noSpk", isSynced)
        )
        // Groups items by payment account. A blank kodeAkunBayar is replaced by the KAS mapping or
        // its fallback, looked up once per blank item. groupBy keeps first-seen order, so credit
        // lines follow the order in which accounts first appear. Example: A 100 on account X, B 50
        // blank and C 25 on X give a WIP debit of 175, then credit X 125 and credit kas 50.
        val akunKredit = items.groupBy { it.kodeAkunBayar.ifBlank { akun(connected, "KAS", "1111011001") } }
        // Credit indexes start after the WIP debit at index 0, so they run 1, 2 and onward. The
        // account code is also used as the line's namaAkun.
        val idxAwal = detailOverhead.size
        akunKredit.entries.forEachIndexed { index, entry ->
            detailOverhead.add(
                tulisDetail(
                    detail,
                    jurnalIdOverhead,
                    idxAwal + index,
                    entry.key,
                    entry.key,
                    0.0,
                    entry.value.sumOf { it.biaya },
                    "Overhead $noSpk",
                    isSynced
                )
            )
        }
        detail.upsertDetails(detailOverhead)
    }

    /**
     * Jurnal produksi selesai.
     * Outputnya dibagi dua: barang jadi dan produk gagal.
     * Biaya gagal dipindah dari WIP ke akun Biaya Produksi Gagal.
     *
     *   PRD-COMPLETE:
     *     DEBIT  1150 Stock Barang Jadi  (biayaSelesai)
     *     DEBIT  6120 Biaya Produksi Gagal (biayaGagal)                        ← kalau biayaGagal > 0
     *     CREDIT 1140 WIP Produksi  (totalBiaya)
     */
    suspend fun createCompleteJournal(
        head: JurnalHeadDao, detail: JurnalDetailDao, connected: ConnectedAccountDao,
        noSpk: String, tanggal: Long, totalHpp: Double,
        qtySelesai: Double, qtyGagal: Double,
        userId: String, entityId: String, isSynced: Int
    ) {
        // Returns when there is no cost or no output quantity, which also prevents the division by
        // zero below.
        if (totalHpp <= 0.0 || (qtySelesai + qtyGagal) <= 0.0) return
        // Cost is spread evenly over good and failed units. Example: totalHpp 1,000,000 with 90
        // finished and 10 failed gives 10,000 per unit, 900,000 to finished goods and 100,000 to
        // failed production. The WIP credit is their sum, 1,000,000.
        val biayaPerUnit  = totalHpp / (qtySelesai + qtyGagal)
        val biayaSelesai  = biayaPerUnit * qtySelesai   // biaya untuk barang jadi
        val biayaGagal    = biayaPerUnit * qtyGagal     // biaya untuk produk gagal
        val totalBiaya    = biayaSelesai + biayaGagal   // total yang keluar dari WIP

        val akunBarangJadi = akun(connected, "STOCK_BARANG_JADI", "1150")
        val akunWip = akun(connected, "STOCK_WIP", "1140")
        val biayaProduksiGagal = akun(connected, "PROD_BIAYA_GAGAL", "6120")

        val headId = idJurnal("ProductionOrder", entityId, "PRD-COMPLETE")
        tulisHead(head, headId, tanggal, "PRD-COMPLETE", totalBiaya,
            "Selesai Produksi $noSpk ($qtySelesai jadi, $qtyGagal gagal)",
            "ProductionOrder", noSpk, userId, isSynced)

        val entries = mutableListOf<JurnalDetailEntity>()
        // idx++ numbers the lines in write order, so the WIP credit is at index 1 when there is no
        // failure line and at index 2 otherwise.
        var idx = 0
        entries += tulisDetail(detail, headId, idx++, akunBarangJadi, "Barang Jadi",
            biayaSelesai, 0.0, "Barang Jadi - $noSpk ($qtySelesai)", isSynced)
        // With qtyGagal zero, the failure line is left out and the journal holds only the
        // finished-goods debit and the WIP credit.
        if (biayaGagal > 0.0) {
            entries += tulisDetail(detail, headId, idx++, biayaProduksiGagal, "Biaya Gagal",
                biayaGagal, 0.0, "Produk Gagal - $noSpk ($qtyGagal)", isSynced)
        }
        entries += tulisDetail(detail, headId, idx++, akunWip, "WIP",
            0.0, totalBiaya, "WIP - $noSpk", isSynced)
        detail.upsertDetails(entries)
    }


    /** Pembatalan produksi: WIP kembali ke Bahan Baku. */
    suspend fun createBatalJournal(
        head: JurnalHeadDao, detail: JurnalDetailDao, connected: ConnectedAccountDao,
        noSpk: String, tanggal: Long, totalBiayaBahan: Double, userId: String = "",
        entityId: String, isSynced: Int = 1
    ) {
        // Mirrors the start journal with debit and credit swapped. It is stored under its own
        // PRD-START-BATAL id, so the start journal itself stays in place.
        if (totalBiayaBahan <= 0) return
        val akunWip = akun(connected, "STOCK_WIP", "1140")
        val akunBahan = akun(connected, "STOCK_BAHAN_BAKU", "1130")
        val headId = idJurnal("ProductionOrder", entityId, "PRD-START-BATAL")
        tulisHead(head, headId, tanggal, "PRD-START-BATAL", totalBiayaBahan,
            "Batal Produksi $noSpk", "ProductionOrder", noSpk, userId, isSynced)
        val details = listOf(
            tulisDetail(detail, headId, 0, akunBahan, "Bahan Baku",
                totalBiayaBahan, 0.0, "Bahan Baku kembali - $noSpk", isSynced),
            tulisDetail(detail, headId, 1, akunWip, "WIP",
                0.0, totalBiayaBahan, "WIP - $noSpk", isSynced)
        )
        detail.upsertDetails(details)
    }

    /** Tambah barang jadi ke stok; HPP dihitung ulang sebagai rata-rata tertimbang. */
    suspend fun addFinishedGoods(
        stock: StockDao, kodeProduk: String, lokasi: String?, qty: Double, hppPerUnit: Double
    ) {
        // A zero or negative quantity changes nothing.
        if (qty <= 0) return
        val existingList = stock.selectByKode(kodeProduk)
        // Utamakan baris pada lokasi yang diminta, jika tidak ada pakai baris pertama.
        val existing = existingList.firstOrNull { it.lokasi == (lokasi ?: "TK") }
            ?: existingList.firstOrNull()
        // When the product has no stock row at all, a new BARANG_JADI row is created at the
        // requested location or "TK", holding qty both positionally and as stok at the given hpp.
        if (existing == null) {
            stock.upsert(
                StockEntity(
                    sektorUuid(), kodeProduk, lokasi ?: "TK", null, null, null, hppPerUnit,
                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, qty, 0.0, sekarang(), 0, 1,
                    stok = qty, tipeProduk = "BARANG_JADI"
                )
            )
        } else {
            // Weighted average: 10 on hand at 5,000 plus 5 at 6,000 gives (50,000 + 30,000) / 15 ≈
            // 5,333.33. When the row holds no positive stock, or the incoming hpp is not positive,
            // the new hpp is simply hppPerUnit.
            val newStok = existing.stok + qty
            val newHpp = if (existing.stok > 0 && hppPerUnit > 0)
                ((existing.hpp * existing.stok) + (hppPerUnit * qty)) / newStok
            else hppPerUnit
            // The quantity goes through gerak as its eleventh movement argument. The copied result
            // then takes the new hpp and timestamp and keeps any existing tipeProduk.
            val moved = existing.gerak(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, qty)
            stock.upsert(
                moved.copy(
                    hpp = newHpp, tanggalUpdate = sekarang(), isSynced = 1,
                    tipeProduk = existing.tipeProduk ?: "BARANG_JADI"
                )
            )
        }
    }




    /** Tambah biaya ke stok produk: HPP dinaikkan sebesar biaya dibagi jumlah stok. */
    suspend fun adjustStockCost(
        stock: StockDao, kodeProduk: String, lokasi: String?, biaya: Double,
    ) {
        // A blank product code or a zero cost returns at once. A negative biaya lowers hpp.
        if (kodeProduk.isBlank() || biaya == 0.0) return
        val rows = stock.selectByKode(kodeProduk)
        var existing = rows.firstOrNull { it.lokasi == (lokasi ?: "TK") }
            ?: rows.firstOrNull() ?: return
        // Without positive stock the cost cannot be spread per unit, so the call returns and the
        // cost is applied to no row.
        if (existing.stok <= 0.0) return
        // Spreads the cost over units on hand: stok 10 at hpp 5,000 plus biaya 2,000 gives (50,000
        // + 2,000) / 10 = 5,200. Only hpp, the timestamp and isSynced change, and a result below
        // zero is floored at 0.
        val hppBaru = ((existing.hpp * existing.stok) + biaya) / existing.stok
        val newHpp = hppBaru.coerceAtLeast(0.0)
        existing = existing.copy(hpp = newHpp, tanggalUpdate = sekarang(), isSynced = 1)
        stock.upsert(existing)
    }

    /** HPP awal SPK: total biaya bahan dari BOM, dihitung dengan HPP stok per bahan —
     *  stok tiap bahan dikurangi dan pemakaiannya dicatat. (Belum termasuk tenaga/overhead.) */
    suspend fun calculateStartHpp(
        stock: StockDao, bom: BillOfMaterialsDao, matUse: ProductionMaterialUseDao,
        plan: ProductionPlanDao, lokasi: String?, noSpk: String, userId: String? = null,
    ): Double {
        // When the SPK has no plans, no stock is moved, no use is recorded and the returned cost
        // is 0.
        val plans = plan.selectByNoSpk(noSpk)
        if (plans.isEmpty()) return 0.0
        var total = 0.0
        // urut counts across all plans and BOM lines, so each use recorded in this call gets its
        // own order number.
        var urut  = 0
        for (pl in plans) {
            val bomItems = bom.selectByProduk(pl.kodeProduk)
            for (b in bomItems) {
                val stokList = stock.selectByKode(b.kodeBahan)
                // Location precedence is the BOM line's own lokasi, then the argument, then "TK".
                // If no row exists at that location, the first row is used. A material with no
                // stock row is skipped entirely, adding no cost and no usage record.
                val lok = b.lokasi ?: lokasi ?: "TK"
                val s = stokList.firstOrNull { it.lokasi == lok } ?: stokList.firstOrNull() ?: continue
                // Required quantity is the BOM quantity per unit times the planned quantity,
                // priced at the row's current hpp. Example: 2 per unit × 50 planned at hpp 3,000
                // adds 100 × 3,000 = 300,000 to total.
                val qty = b.qty * pl.qtyRencana
                total += qty * s.hpp
                // Passes qty to gerak as the keluar movement, then keeps any existing tipeProduk
                // or defaults it to BAHAN_BAKU.
                stock.upsert(
                    s.gerak(keluar = qty).copy(
                        tipeProduk  = s.tipeProduk ?: "BAHAN_BAKU",
                        tanggalUpdate = sekarang(),
                        isSynced     = 1,
                    )
                )
                // tanggalPakai keeps the first ten characters of the current date-time string.
                // isDirty is set to 1 and isDeleted to 0.
                matUse.upsert(ProductionMaterialUseEntity(
                    uuid           = sektorUuid(),
                    noSpk          = noSpk,
                    kodeBahan      = b.kodeBahan,
                    qtyPakai       = qty,
                    satuan         = b.satuan,
                    lokasiAsal     = lok,
                    tanggalPakai   = DateTimeUtils.getCurrentDateTimeString().take(10),
                    userId         = userId,
                    urutanPemakaian = urut++,
                    varianId       = b.varianId,
                    targetProduct  = pl.kodeProduk,
                    tanggalUbah    = sekarang(),
                    isDeleted      = 0,
                    isDirty        = 1,
                ))
            }
        }
        return total
    }



    /**
     * Hitung HPP per produk APPEND - produk existing di stok tidak di-reset.
     * Flow:
     * 1. Kumpulkan semua produk dari plan + hasil SPK ini
     * 2. Hitung shared material cost (semua plan satu order) - alokasikan proporsional
     * 3. Per produk: hitung dedicated material cost + shared proporsional = HPP/unit
     * 4. Update stok (append FG ke stok existing, BUKAN delete-all)
     * Returns: total biaya semua produk
     */
    suspend fun calculateAndUpdateHpp(stock: StockDao, bom: BillOfMaterialsDao,
        matUse: ProductionMaterialUseDao, plan: ProductionPlanDao, hasil: ProductionResultDao,
        lokasi: String?, noSpk: String,
        totalSelesai: Double, totalGagal: Double): Double {
        val allPlans  = plan.selectByNoSpk(noSpk)
        val allResults = hasil.selectByNoSpk(noSpk)
        val allUses    = matUse.selectByNoSpk(noSpk)

        // Returns 0 without touching stock only when the SPK has neither plans nor results.
        if (allPlans.isEmpty() && allResults.isEmpty()) return 0.0

        // The divisor for shared cost comes from the caller's totals, not from the result rows. It
        // is floored at 1, so a zero total cannot divide by zero.
        val totalQtyAllProduk = (totalSelesai + totalGagal).coerceAtLeast(1.0)

        // Shared materials (production_material_use tanpa kode_produk)
        val sharedUses   = allUses.filter { it.kodeProduk == null }
        var totalSharedBiaya = 0.0
        // Shared materials are uses with no kodeProduk. Each is priced at the hpp of the first
        // stock row for that material, whatever its location, and a material with no stock row
        // counts as zero cost.
        for (su in sharedUses) {
            val stk = stock.selectByKode(su.kodeBahan)
                .firstOrNull()
            totalSharedBiaya += su.qty * (stk?.hpp ?: 0.0)
        }

        // Kumpulkan semua produk unik dari plan + result
        val semuaKodeProduk = (allPlans.map { it.kodeProduk } + allResults.map { it.kodeProduk }).distinct()

        var overallTotalBiaya = 0.0

        for (kodeProduk in semuaKodeProduk) {
            // Finished and failed quantities are summed over all of this SPK's result rows for the
            // product.
            val totalQtyProdSelesai  = allResults.filter { it.kodeProduk == kodeProduk }.sumOf { it.qty }
            val totalQtyProdGagal    = allResults.filter { it.kodeProduk == kodeProduk }.sumOf { it.qtyGagal }
            val totalQtyProduk       = totalQtyProdSelesai + totalQtyProdGagal

            if (totalQtyProduk <= 0.0) continue  // skip produk tanpa output

            // Dedicated materials produk ini
            val dedicatedUses    = allUses.filter { it.kodeProduk == kodeProduk }
            var dedicatedBiaya   = 0.0
            for (du in dedicatedUses) {
                val stk = stock.selectByKode(du.kodeBahan)
                    .firstOrNull()
                dedicatedBiaya += du.qty * (stk?.hpp ?: 0.0)
            }

            // Shared materials proporsional berdasarkan qty produksi produk ini
            val sharedAlocasi    = totalSharedBiaya * (totalQtyProduk / totalQtyAllProduk)
            val totalBiayaProduk = dedicatedBiaya + sharedAlocasi
            overallTotalBiaya   += totalBiayaProduk

            // Unit cost spreads material over both finished and failed units, while only finished
            // units are added to stock below.
            val hppPerUnit = if (totalQtyProduk > 0) totalBiayaProduk / totalQtyProduk else 0.0

            // Update stok produk jadi - APPEND (tidak reset stok existing)
            val existingStock = stock.selectByKode(kodeProduk)
                .let { list -> list.find { it.lokasi == (lokasi ?: "TK") } ?: list.firstOrNull() }

            // An existing row for the product, at the location or else its first row, is added to
            // rather than reset. Its hpp becomes the weighted average of old stock and new
            // finished units, or hppPerUnit when the row had no positive stock.
            if (existingStock != null) {
                // Hitung weighted avg HPP
                val stokBaru = existingStock.stok + totalQtyProdSelesai
                val hppWeighted = if (existingStock.stok > 0 && hppPerUnit > 0)
                    (existingStock.hpp * existingStock.stok + hppPerUnit * totalQtyProdSelesai) / stokBaru
                else hppPerUnit

                stock.upsert(
                    existingStock.gerak(stokMasuk = totalQtyProdSelesai)
                        .copy(hpp = hppWeighted, tanggalUpdate = sekarang(), isSynced = 1,
                            tipeProduk = existingStock.tipeProduk ?: "BARANG_JADI")
                )
            } else {
                // When the product has no row at all, a new BARANG_JADI row is created holding the
                // finished quantity at hppPerUnit.
                stock.upsert(
                    StockEntity(
                        sektorUuid(), kodeProduk, lokasi ?: "TK", null, null, null,
                        hppPerUnit, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                        totalQtyProdSelesai, 0.0, sekarang(), 0, 1,
                        stok       = totalQtyProdSelesai,
                        tipeProduk     = "BARANG_JADI",
                    )
                )
            }
        }
        // The returned total includes the cost assigned to failed units and covers only products
        // that had output.
        return overallTotalBiaya
    }

    /**
     * Holds the one jenisTrx constant, which createTitipReceiveJournal uses both for the head id
     * and for the head's jenisTrx field.
     */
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
        // Finished goods are valued at material plus contractor fee. Nothing is posted when that
        // sum is zero or less.
        val totalHpp = hppBahan + feeRekanan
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
        // Debits Barang Jadi for the full value first, then credits only the parts that are
        // positive. Example: hppBahan 700,000 and fee 300,000 give Dr 1,000,000 against Cr Bahan
        // Baku 700,000 and Cr Hutang 300,000.
        list.add(tulisDetail(detail, headId, list.size, akunStok, "Barang Jadi", totalHpp, 0.0, "Barang Jadi - $noSpk ($qtyPcs)", isSynced))
        if (hppBahan > 0) {
            list.add(tulisDetail(detail, headId, list.size, akunBbb, "Bahan Baku", 0.0, hppBahan, "Bahan Baku - $noSpk", isSynced))
        }
        if (feeRekanan > 0) {
            list.add(tulisDetail(detail, headId, list.size, akunHutang, "Hutang Jasa Rekanan", 0.0, feeRekanan, "Jasa Rekanan - $noSpk", isSynced))
        }
        // Kompensasi Uang Muka (DP) dari rekanan saat nerima barang di skenario titip
        // Debit Hutang Jasa Rekanan (kurangi hutang) / Kredit Uang Muka Rekanan (pakai uang muka)
        val dpPakai = dpDibayar.coerceAtMost(feeRekanan)
        // The DP used is capped at the fee, so a DP of 500,000 against a 300,000 fee offsets only
        // 300,000. A zero or negative DP adds no lines. The two lines added are equal and
        // opposite, so the journal stays balanced.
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
        detail.upsertDetails(list)
    }



    // =========================================================================
    // DP / UANG MUKA REKANAN  (PRD-DP-REKANAN)
    //   Uang Muka Rekanan DEBIT / Kas KREDIT
    // =========================================================================
    suspend fun createRekananDpJournal(
        head: JurnalHeadDao, detail: JurnalDetailDao, connected: ConnectedAccountDao,
        noSpk: String, tanggal: Long, jumlah: Double, kodeAkunBayar: String,
        noRef: String? = null, userId: String = "", entityId: String, isSynced: Int = 1
    ) {
        if (jumlah <= 0) return
        val akunUangMuka = akun(connected, "UANG_MUKA_REKANAN", "1111091004")
        // A blank kodeAkunBayar falls back to the BANK mapping. The head is stored under
        // ProductionPayment, so its id differs from the ProductionOrder journals of the same
        // entityId.
        val akunBayar = kodeAkunBayar.ifBlank { akun(connected, "BANK", "1111021001") }
        val headId = idJurnal("ProductionPayment", entityId, "PRD-DP-REKANAN")

        tulisHead(head, headId, tanggal, "PRD-DP-REKANAN", jumlah,
            "DP/Uang Muka Rekanan $noSpk${noRef?.let { " ($it)" } ?: ""}",
            "ProductionPayment", noSpk, userId, isSynced)

        detail.upsertDetails(listOf(
            tulisDetail(detail, headId, 0, akunUangMuka, "Uang Muka Rekanan",
                jumlah, 0.0, "DP Rekanan - $noSpk", isSynced),
            tulisDetail(detail, headId, 1, akunBayar, "Kas/Bank",
                0.0, jumlah, "Pembayaran DP Rekanan - $noSpk", isSynced)
        ))
    }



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
        if (jumlah <= 0.0) return
        val akunHutangRekanan = akun(connected, "HUTANG_JASA_REKANAN", "2211021003")
        val akunBayar         = kodeAkunBayar.ifBlank { akun(connected, "BANK", "1111021001") }
        val akunPph           = akun(connected, "HUTANG_PPH23", "2211021003")
        // PPh 23 is clamped to 0..jumlah. Example: jumlah 1,000,000 with pph23 20,000 gives Dr
        // Hutang 1,000,000 against Cr Kas/Bank 980,000 and Cr Hutang PPh 23 20,000. A pph23 above
        // jumlah is cut to jumlah, leaving a zero cash line.
        val pph = pph23.coerceIn(0.0, jumlah)
        val netto = jumlah - pph
        val headId = idJurnal("ProductionPayment", entityId, "PRD-BAYAR-REKANAN")
        // The remaining balance and the tax appear in the description truncated to whole numbers
        // by toLong. A sisa that is not positive is described as lunas.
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
            details.add(tulisDetail(detail, headId, details.size, akunPph, "Hutang PPh 23", 0.0, pph, "Potongan PPh 23 - $noSpk", isSynced))
        }
        detail.upsertDetails(details)
    }


    // Writes the journal that reverses a supplier (rekanan) payment or DP: the head entry,
    // the detail lines (cash/bank, optional PPh 23, counter account), then upserts the details.
    suspend fun createRekananPaymentCancelJournal(
        head: JurnalHeadDao, detail: JurnalDetailDao, connected: ConnectedAccountDao,
        noSpk: String, tanggal: Long, jumlah: Double,
        kodeAkunBayar: String, jenis: String = "CICILAN", userId: String = "",
        pph23: Double = 0.0, entityId: String, isSynced: Int = 1
    ) {
        if (jumlah <= 0.0) return
        // Only jenis "DP" is treated as a DP reversal. Any other value, including the default
        // CICILAN, reverses a fee payment.
        val isDp = jenis == "DP"; val lbl = if (isDp) "DP" else "Bayar Jasa"
        val bankLbl = kodeAkunBayar.ifBlank { akun(connected, "BANK", "1111021001") }
        // DP reversals carry no tax. Otherwise the tax is clamped to 0..jumlah, as in the payment
        // journal.
        val clampPph = if (isDp) 0.0 else pph23.coerceIn(0.0, jumlah)
        val net = jumlah - clampPph
        // The -BATAL suffix gives the reversal its own id, so the journal being reversed is left
        // in place.
        val jsonLink = "ProductionPayment"; val jcBatal = if (isDp) "PRD-DP-REKANAN-BATAL" else "PRD-BAYAR-REKANAN-BATAL"
        val headId = idJurnal(jsonLink, entityId, jcBatal)
        tulisHead(head, headId, tanggal, jcBatal, jumlah, "Pembatalan $lbl Rekanan $noSpk", jsonLink, noSpk, userId, isSynced)
        val debetLawan = if (isDp) akun(connected, "UANG_MUKA_REKANAN", "1111091004") else akun(connected, "HUTANG_JASA_REKANAN", "2211021003")
        val debetLawanLabel = if (isDp) "Uang Muka Rekanan" else "Hutang Jasa Rekanan"
        val details = mutableListOf<JurnalDetailEntity>()
        // Lines mirror the payment with sides swapped: Dr Kas/Bank for the net amount, Dr Hutang
        // PPh 23 for a positive tax, Cr the counter account for jumlah. Example: jumlah 1,000,000
        // with tax 20,000 gives Dr 980,000 and Dr 20,000 against Cr 1,000,000.
        details.add(tulisDetail(detail, headId, 0, bankLbl, "Kas/Bank", net, 0.0, "Pembatalan ${if (isDp) "DP" else "Pembayaran"} Rekanan - $noSpk", isSynced))
        if (clampPph > 0.0) {
            val idx = details.size
            details.add(tulisDetail(detail, headId, idx, akun(connected, "HUTANG_PPH23", "2211021003"), "Hutang PPh 23", clampPph, 0.0, "Pembatalan Potongan PPh 23 - $noSpk", isSynced))
        }
        details.add(tulisDetail(detail, headId, details.size, debetLawan, debetLawanLabel, 0.0, jumlah, "Pembatalan - $noSpk", isSynced))
        detail.upsertDetails(details)
    }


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
        if (totalHpp <= 0.0) return

        val accBarang = akun(connected, "STOCK_BARANG_JADI", "1111031007")
        val accBahan = akun(connected, "STOCK_BAHAN_BAKU", "1111031005")
        val accHutang = akun(connected, "HUTANG_JASA_REKANAN", "2211021003")
        val accUangMuka = akun(connected, "UANG_MUKA_REKANAN", "1111091004")

        // The reversed DP is clamped to 0..feeRekanan, and the rest of the fee is the payable
        // cancelled. Example: hppBahan 700,000, fee 300,000 and DP 100,000 give Dr Bahan Baku
        // 700,000, Dr Uang Muka 100,000 and Dr Hutang 200,000 against Cr Barang Jadi 1,000,000.
        val dpDipakai = dpDibatalkan.coerceIn(0.0, feeRekanan)
        val feeAfterDp = (feeRekanan - dpDipakai).coerceAtLeast(0.0)

        val headId = idJurnal("ProductionOrder", entityId, "PRD-TITIP-TERIMA-BATAL")
        val ket = "Pembatalan Terima Hasil Titip $noSpk ($qtyPcs pcs)" +
            (if (tahapInfo.isNotBlank()) " — $tahapInfo" else "")
        tulisHead(head, headId, tanggal, "PRD-TITIP-TERIMA-BATAL", totalHpp, ket,
            "ProductionOrder", noSpk, userId, isSynced)

        // Debit lines are added only when positive, and details.size keeps their indexes without
        // gaps. The Barang Jadi credit always comes last.
        val details = mutableListOf<JurnalDetailEntity>()
        if (hppBahan > 0) {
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
        details += tulisDetail(detail, headId, details.size, accBarang, "Barang Jadi",
            0.0, totalHpp, "Barang Jadi keluar - $noSpk ($qtyPcs)", isSynced)
        detail.upsertDetails(details)
    }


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
        tahapInfo: String = "",
        entityId: String,
        isSynced: Int
    ) {
        // Direction comes only from the sign of deltaFee. The amounts are the absolute values of
        // deltaStok and deltaHppPenjualan, so the signs of those two are ignored.
        if (deltaFee == 0.0) return
        val akunBarangJadi = akun(connected, "STOCK_BARANG_JADI", "1111031007")
        val akunHutangRekanan = akun(connected, "HUTANG_JASA_REKANAN", "2211021003")
        val akunHpp = akun(connected, "HPP_PENJUALAN", "5511011001")
        val naik = deltaFee > 0
        val headId = idJurnal("ProductionOrder", entityId, "PRD-TITIP-KOREKSI")
        tulisHead(
            head, headId, tanggal, "PRD-TITIP-KOREKSI", kotlin.math.abs(deltaFee),
            "Koreksi Biaya Terima Hasil Titip $noSpk${if (tahapInfo.isNotBlank()) " — $tahapInfo" else ""}${if (naik) ", fee naik" else ", fee turun"}",
            "ProductionOrder", noSpk, userId, isSynced
        )
        // When naik, the stock and HPP lines are debits and the payable a credit; otherwise every
        // side flips. Example: deltaFee 50,000 with deltaStok 30,000 and deltaHppPenjualan 20,000
        // gives Dr Barang Jadi 30,000 and Dr HPP 20,000 against Cr Hutang 50,000.
        val details = ArrayList<JurnalDetailEntity>()
        // Penyesuaian stok barang jadi.
        createTitipReceiveCorrectionJournalTambah(details, detail, headId, naik, isSynced, akunBarangJadi, "Barang Jadi", "Koreksi nilai persediaan - $noSpk", kotlin.math.abs(deltaStok))
        // Penyesuaian HPP barang yang sudah dijual.
        createTitipReceiveCorrectionJournalTambah(details, detail, headId, naik, isSynced, akunHpp, "Harga Pokok Penjualan", "Koreksi HPP barang terjual - $noSpk", kotlin.math.abs(deltaHppPenjualan))
        // The payable line carries the sum of both absolute deltas, which balances the lines
        // above. When both deltas are zero, the head is still written and the detail list is
        // empty.
        val totalBarang = kotlin.math.abs(deltaStok) + kotlin.math.abs(deltaHppPenjualan)
        if (totalBarang > 0) {
            details.add(tulisDetail(detail, headId, details.size, akunHutangRekanan, "Hutang Jasa Rekanan", if (naik) 0.0 else totalBarang, if (naik) totalBarang else 0.0, "Koreksi fee rekanan - $noSpk", isSynced))
        }
        detail.upsertDetails(details)
    }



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
        if (jumlah <= 0.0) return

        val akunJaminan = akun(connected, "JAMINAN_REKANAN", "2211021005")
        // A non-blank kodeAkunTerima is used as given. Otherwise the BANK mapping or its fallback
        // is used.
        val akunKas     = if (kodeAkunTerima.isNotBlank()) kodeAkunTerima
        else akun(connected, "BANK", "1111021001")

        val headId = idJurnal("ProductionJaminan", entityId, "PRD-JAMINAN-TERIMA")
        // noRef is added in parentheses whenever it is not null, even when blank.
        val ref    = if (noRef != null) " ($noRef)" else ""

        tulisHead(head, headId, tanggal, "PRD-JAMINAN-TERIMA", jumlah,
            "Terima Uang Jaminan Rekanan $noSpk$ref",
            "ProductionJaminan", noSpk, userId, isSynced)

        // Debits cash for the deposit received and credits the guarantee account, whose seeded
        // name marks it as a liability.
        val detailKas = tulisDetail(detail, headId, 0, akunKas, "Kas/Bank",
            jumlah, 0.0, "Terima jaminan rekanan - $noSpk", isSynced)

        val detailJaminan = tulisDetail(detail, headId, 1, akunJaminan, "Uang Jaminan Rekanan",
            0.0, jumlah, "Jaminan rekanan (liabilitas) - $noSpk", isSynced)

        detail.upsertDetails(listOf(detailKas, detailJaminan))
    }


    // Writes the journal entries for the settlement of a contractor's guarantee (jaminan):
    // the guarantee is debited, split into the fee it pays off and the amount returned.
    suspend fun createJaminanPenyelesaianJournal(
        head: JurnalHeadDao,
        detail: JurnalDetailDao,
        connected: ConnectedAccountDao,
        noSpk: String,
        tanggal: Long,
        dipakai: Double,
        dikembalikan: Double,
        kodeAkunKembali: String,
        userId: String,
        entityId: String,
        isSynced: Int
    ) {
        val pakai = dipakai.coerceAtLeast(0.0)
        val balik = dikembalikan.coerceAtLeast(0.0)
        // Negative inputs count as zero. Nothing is written only when both parts are zero.
        if (pakai <= 0.0 && balik <= 0.0) return
        val akunJaminan = akun(connected, "JAMINAN_REKANAN", "2211021005")
        val akunHutangFee = akun(connected, "HUTANG_JASA_REKANAN", "2211021003")
        val akunKembali = kodeAkunKembali.ifBlank { akun(connected, "BANK", "1111021001") }
        // Example: pakai 300,000 and balik 200,000 give Dr Jaminan 500,000 against Cr Hutang
        // 300,000 and Cr Kas/Bank 200,000. A zero part drops its line.
        val total = pakai + balik
        val jtxId = idJurnal("ProductionJaminan", entityId, "PRD-JAMINAN-SELESAI")
        tulisHead(
            head, jtxId, tanggal, "PRD-JAMINAN-SELESAI", total,
            "Penyelesaian Jaminan Rekanan ${noSpk}${if (pakai>0) ", melunasi fee ${pakai.toLong()}" else ""}${if (balik>0) ", dikembalikan ${balik.toLong()}" else ""}",
            "ProductionJaminan", noSpk, userId, isSynced
        )
        val rows = mutableListOf<JurnalDetailEntity>()
        // After the guard above, total is always positive, so the jaminan debit is always at index
        // 0.
        if (total > 0) rows += tulisDetail(detail, jtxId, rows.size, akunJaminan, "Uang Jaminan Rekanan", total, 0.0, "Jaminan diselesaikan (SPK final) - $noSpk", isSynced)
        if (pakai > 0) rows += tulisDetail(detail, jtxId, rows.size, akunHutangFee, "Hutang Jasa Rekanan", 0.0, pakai, "Dilunasi dari jaminan - $noSpk", isSynced)
        if (balik > 0) rows += tulisDetail(detail, jtxId, rows.size, akunKembali, "Kas/Bank", 0.0, balik, "Kembali ke rekanan - $noSpk", isSynced)
        detail.upsertDetails(rows)
    }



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
        val dp = dpDibayar.coerceAtLeast(0.0)
        // A negative DP counts as zero. Nothing is written only when there is neither a fee change
        // nor a DP.
        if (deltaFee == 0.0 && dp <= 0.0) return
        val akunStock = akun(connected, "STOCK_BARANG_JADI", "1111031007")
        val akunHutang = akun(connected, "HUTANG_JASA_REKANAN", "2211021003")
        val akunUangMuka = akun(connected, "UANG_MUKA_REKANAN", "1111091004")
        // The head nominal adds the size of the fee change and the DP. Example: deltaFee -50,000
        // with DP 100,000 gives nominal 150,000 and the lines Dr Hutang 50,000, Cr Barang Jadi
        // 50,000, Dr Hutang 100,000 and Cr Uang Muka 100,000.
        val nominal = abs(deltaFee) + dp
        val headId = idJurnal("ProductionOrder", entityId, "PRD-TITIP-FINAL")
        tulisHead(head, headId, tanggal, "PRD-TITIP-FINAL", nominal,
            "Finalisasi Fee SPK Titip $noSpk" +
                (if (deltaFee != 0.0) ", fee ${deltaFee.toLong()}" else "") +
                (if (dp > 0) ", kompensasi DP ${dp.toLong()}" else ""),
            "ProductionOrder", noSpk, userId, isSynced)
        val rows = mutableListOf<JurnalDetailEntity>()
        if (deltaFee > 0) {
            rows += tulisDetail(detail, headId, rows.size, akunStock, "Barang Jadi",
                deltaFee, 0.0, "Fee rekanan masuk HPP barang jadi - $noSpk", isSynced)
            rows += tulisDetail(detail, headId, rows.size, akunHutang, "Hutang Jasa Rekanan",
                0.0, deltaFee, "Utang jasa rekanan (final) - $noSpk", isSynced)
        } else if (deltaFee < 0) {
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
        detail.upsertDetails(rows)
    }


    // Writes the closing journal for a consigned (titip) production order: the
    // remaining fabric and the fee correction. Nothing is written when both are zero.
    // createTitipCloseJournal(headDao: JurnalHeadDao, detailDao: JurnalDetailDao,
    //     accountDao: ConnectedAccountDao, code: String, id: Long, amount: Double,
    //     tax: Double, note: String = "", date: String, flag: Int = 1)
    // falls back to an empty note and a flag of 1 when those arguments are omitted.
    suspend fun createTitipCloseJournal(
        head: JurnalHeadDao,
        detail: JurnalDetailDao,
        connected: ConnectedAccountDao,
        noSpk: String,
        tanggal: Long,
        sisaHppKain: Double,
        koreksiFee: Double,
        userId: String,
        entityId: String,
        isSynced: Int
    ) {
        val sisaHpp = sisaHppKain.coerceAtLeast(0.0)
        val koreksi = koreksiFee.coerceAtLeast(0.0)
        // A negative remnant cost or fee correction counts as zero, so the fee part here can only
        // debit the payable and credit finished goods.
        if (sisaHpp <= 0.0 && koreksi <= 0.0) return
        val akunBarangJadi = akun(connected, "STOCK_BARANG_JADI", "1111031007")
        val akunBahanBaku = akun(connected, "STOCK_BAHAN_BAKU", "1111031005")
        val akunHutangRekanan = akun(connected, "HUTANG_JASA_REKANAN", "2211021003")
        val headId = idJurnal("ProductionOrder", entityId, "PRD-TITIP-TUTUP")
        val total = sisaHpp + koreksi
        tulisHead(
            head,
            headId,
            tanggal,
            "PRD-TITIP-TUTUP",
            total,
            "Penyesuaian Tutup SPK Titip $noSpk" +
                (if (sisaHpp > 0) ", sisa kain ${sisaHpp.toLong()}" else "") +
                (if (koreksi > 0) ", koreksi fee ${koreksi.toLong()}" else ""),
            "ProductionOrder",
            noSpk,
            userId,
            isSynced
        )
        val rows = mutableListOf<JurnalDetailEntity>()
        if (sisaHpp > 0) {
            // Each part adds a balanced pair: the remaining fabric moves from Bahan Baku to Barang
            // Jadi, and the fee correction lowers both the payable and the finished-goods value.
            rows += tulisDetail(detail, headId, rows.size, akunBarangJadi, "Barang Jadi", sisaHpp, 0.0, "Sisa kain dibebankan ke hasil - $noSpk", isSynced)
            rows += tulisDetail(detail, headId, rows.size, akunBahanBaku, "Bahan Baku", 0.0, sisaHpp, "Sisa kain keluar - $noSpk", isSynced)
        }
        if (koreksi > 0) {
            rows += tulisDetail(detail, headId, rows.size, akunHutangRekanan, "Hutang Jasa Rekanan", koreksi, 0.0, "Koreksi fee rekanan - $noSpk", isSynced)
            rows += tulisDetail(detail, headId, rows.size, akunBarangJadi, "Barang Jadi", 0.0, koreksi, "Koreksi fee pada HPP barang jadi - $noSpk", isSynced)
        }
        detail.upsertDetails(rows)
    }


    /**
     * Private copies of function codes used by createRekananReturnJournal. The same values also
     * exist as public FUNC_ constants.
     */
    private const val HUTANG_JASA_REKANAN = "HUTANG_JASA_REKANAN"
    private const val STOCK_BARANG_JADI = "STOCK_BARANG_JADI"
    private const val PIUTANG_REKANAN = "PIUTANG_REKANAN"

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
        // The claim first absorbs up to serapUtang of the payable, clamped to 0..klaim, and any
        // rest becomes a receivable. Example: klaim 500,000 and serapUtang 300,000 give Dr Hutang
        // 300,000 and Dr Piutang 200,000 against Cr Barang Jadi 500,000. With serapUtang 0, the
        // whole claim goes to Piutang.
        val diserap = serapUtang.coerceIn(0.0, klaim)
        val sisa = (klaim - diserap).coerceAtLeast(0.0)
        val jId = idJurnal("ProductionReturn", entityId, "PRD-RETUR-REKANAN")
        // Unlike the production journals, the head's sourceId is noRetur rather than noSpk, and
        // the id uses the ProductionReturn source table.
        tulisHead(head, jId, tanggal, "PRD-RETUR-REKANAN", klaim, "Retur/Klaim Rekanan $noRetur ($noSpk)" + (if (!sebab.isNullOrBlank()) " — $sebab" else "") + (if (sisa > 0) ", kelebihan jadi piutang ${sisa.toLong()}" else ""), "ProductionReturn", noRetur, userId, isSynced)
        val items = mutableListOf<JurnalDetailEntity>()
        if (diserap > 0) items.add(tulisDetail(detail, jId, items.size, akHutang, "Hutang Jasa Rekanan", diserap, 0.0, "Klaim barang reject - $noSpk", isSynced))
        if (sisa > 0) items.add(tulisDetail(detail, jId, items.size, akPiutang, "Piutang Rekanan", sisa, 0.0, "Kelebihan klaim ditanggung rekanan - $noSpk", isSynced))
        items.add(tulisDetail(detail, jId, items.size, akStock, "Barang Jadi", 0.0, klaim, "Barang reject keluar - $noRetur", isSynced))
        detail.upsertDetails(items)
    }



    suspend fun removeFinishedGoods(
        stock: StockDao,
        kodeProduk: String,
        lokasi: String?,
        qty: Double,
        hppPerUnit: Double
    ): String? {
        // Returns null on success or when the quantity is not positive. When the removal cannot
        // proceed it returns a message and writes nothing, so callers must check the result.
        if (qty <= 0.0) return null
        val existingList = stock.selectByKode(kodeProduk)
        val row = existingList.firstOrNull { it.lokasi == (lokasi ?: "TK") }
            ?: existingList.firstOrNull()
            ?: return "Baris stok $kodeProduk tidak ditemukan — penerimaan tidak bisa dibatalkan."
        // The 0.001 margin absorbs floating-point rounding: stok 9.9995 against qty 10 still
        // passes.
        if (row.stok + 0.001 < qty) {
            return "Stok $kodeProduk tinggal ${row.stok} pcs dari $qty pcs yang diterima (sisanya sudah terjual). Batalkan/retur penjualannya dulu, lalu ulangi."
        }
        val totalAfter = (row.stok - qty).coerceAtLeast(0.0)
        // Removes value at the incoming unit cost and re-averages the rest. Example: stok 10 at
        // 5,200 minus 4 at 5,000 leaves 32,000 over 6 ≈ 5,333.33. An emptied row gets hpp 0, and a
        // negative average is floored at 0.
        val nilaiAfter = row.stok * row.hpp - qty * hppPerUnit
        // produksi is reduced by qty with a floor of 0, and setStokFisik receives the remaining
        // quantity.
        val removedRow = row.copy(
            hpp = if (totalAfter <= 0.001) 0.0 else (nilaiAfter / totalAfter).coerceAtLeast(0.0),
            produksi = (row.produksi - qty).coerceAtLeast(0.0),
            isSynced = 1
        ).setStokFisik(totalAfter)
        stock.upsert(removedRow)
        return null
    }

    /**
     * Menambah satu baris detail jurnal ke [details]: debet bila [naik],
     * kredit bila tidak. Nilai 0 dilewati.
     */
    private suspend fun createTitipReceiveCorrectionJournalTambah(
        details: MutableList<JurnalDetailEntity>,
        detail: JurnalDetailDao,
        headId: String,
        naik: Boolean,
        isSynced: Int,
        kodeAkun: String,
        namaAkun: String,
        ket: String,
        nilai: Double
    ) {
        // Using details.size as the index keeps the numbering continuous with lines already in the
        // list.
        if (nilai == 0.0) return
        details += tulisDetail(
            detail, headId, details.size, kodeAkun, namaAkun,
            debet = if (naik) nilai else 0.0,
            kredit = if (naik) 0.0 else nilai,
            keterangan = ket,
            isSynced = isSynced
        )
    }

    private fun overheadNamaLabel(overhead: ProductionOverheadCostEntity): String {
        return overhead.nama
    }

}
