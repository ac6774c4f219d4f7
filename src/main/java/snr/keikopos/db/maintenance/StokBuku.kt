/*
 * Derives book stock from documents and compares it with the counters kept on Stock rows. The view
 * StokLedger turns every active purchase, sale, return, opname, transfer, split, usage and
 * production line into a signed movement per code and location. stokBukuPerKunci adds each Stock
 * row's opening awal to those movements, and the public readers, the snapshot writers and the
 * diagnosis are all built on that sum. pastikanObjekLedgerStok must have run on the database
 * first, since it creates the view and the snapshot table. Blank locations are normalised to "TK"
 * in SQL and again in Kotlin so keys line up.
 */
package snr.keikopos.db.maintenance

import androidx.room.execSQL
import kotlin.math.abs
import snr.keikopos.db.KeikoDatabase

/*
 * Buku stok: stok yang diturunkan dari dokumen. View `StokLedger` memuat satu baris per gerak
 * dokumen aktif (kode, lokasi, tanggal, jenis, qty bertanda); stok buku satu lokasi =
 * awal baris Stock + jumlah qty ledger-nya. `StokBukuSnapshot` menyimpan checkpoint stok buku
 * harian per (tanggalCheckpoint, kode, lokasi).
 */

internal const val TABEL_SNAPSHOT = "StokBukuSnapshot"

/**
 * A null, empty or whitespace-only location becomes 'TK', the same rule as lokasiBaku. This keeps
 * ledger rows and Stock rows under one key.
 */
private fun lok(kolom: String) = "COALESCE(NULLIF(TRIM(d.$kolom), ''), 'TK')"

/** Satu sumber gerak: jenis, tabel baris, kepala (tabel, kolom tautan), kolom kode, kolom lokasi, qty bertanda. */
private fun sumber(jenis: String, tabel: String, kepala: Pair<String, String>?, kode: String, lokasi: String, qty: String) =
    "SELECT d.$kode AS kode, ${lok(lokasi)} AS lokasi, " +
        (if (kepala != null) "COALESCE(NULLIF(h.tanggal, ''), d.tanggal)" else "d.tanggal") + " AS tanggal, '$jenis' AS jenis, $qty AS qty FROM $tabel d " +
        (if (kepala != null) "LEFT JOIN ${kepala.first} h ON h.noTrx = d.${kepala.second} " else "") +
        "WHERE d.isDeleted = 0" + (if (kepala != null) " AND COALESCE(h.isDeleted, 0) = 0" else "")

/**
 * UNION ALL takes column names from its first SELECT, so the raw branches (opname, production
 * return) need no aliases but must keep the order kode, lokasi, tanggal, jenis, qty. A transfer
 * line appears twice, +qty at lokasiTujuan and −qty at lokasiAsal, so it nets to zero across
 * locations. Pecah lines marked SUMBER subtract, and the other pecah lines add. A detail whose
 * head is missing from the LEFT JOIN still counts, because COALESCE(h.isDeleted, 0) reads it as
 * not deleted.
 */
private val SQL_LEDGER = "CREATE VIEW StokLedger AS " + listOf(
    sumber("beli", "BeliDetail", "BeliHead" to "noTrx", "kodeBarang", "lokasi", "IFNULL(d.qty, 0)"),
    sumber("jual", "JualDetail", "JualHead" to "noTrx", "kodeBarang", "lokasi", "-IFNULL(d.qty, 0)"),
    sumber("returBeli", "ReturBeliDetail", "ReturBeliHead" to "noTrx", "kodeBarang", "lokasi", "-IFNULL(d.qty, 0)"),
    sumber("returJual", "ReturJualDetail", "ReturJualHead" to "noTrx", "kodeBarang", "lokasi", "IFNULL(d.qty, 0)"),
    "SELECT d.kodeBarang, ${lok("lokasi")}, d.tanggal, 'opname', " +
        "COALESCE(d.selisih, COALESCE(d.sekarang, 0) - COALESCE(d.sebelum, 0)) FROM StockOpname d WHERE d.isDeleted = 0 AND d.isDraft = 0",
    sumber("transfer", "TransferStockDetail", "TransferStockHead" to "idTransfer", "kodeBarang", "lokasiTujuan", "IFNULL(d.qty, 0)"),
    sumber("transfer", "TransferStockDetail", "TransferStockHead" to "idTransfer", "kodeBarang", "lokasiAsal", "-IFNULL(d.qty, 0)"),
    sumber("pecah", "PecahStockDetail", "PecahStockHead" to "noTrx", "kodeBarang", "lokasi",
        "CASE WHEN UPPER(d.jenis) = 'SUMBER' THEN -IFNULL(d.qty, 0) ELSE IFNULL(d.qty, 0) END"),
    sumber("pakai", "StockUseDetail", "StockUseHead" to "noTrx", "kodeBarang", "lokasi", "-IFNULL(d.qty, 0)"),
    sumber("pakai", "ProductionMaterialUse", null, "kodeBahan", "kodeLokasi", "-d.qty"),
    sumber("produksi", "ProductionResult", null, "kodeProduk", "kodeLokasi", "d.qty"),
    // Retur SPK keluar dari lokasi SPK-nya (baris retur tidak punya lokasi sendiri).
    "SELECT d.kodeProduk, COALESCE(NULLIF(TRIM(h.lokasi), ''), 'TK'), d.tanggal, 'pakai', -d.qty " +
        "FROM ProductionReturn d LEFT JOIN ProductionOrder h ON h.noSpk = d.noSpk WHERE d.isDeleted = 0",
).joinToString(" UNION ALL ")

/**
 * Pastikan objek ledger ada pada database yang dibuka: objek sync ([pastikanIndeksSync]), view
 * `StokLedger` (dibuat ulang agar selalu mengikuti definisi ini) dan tabel checkpoint `StokBukuSnapshot`.
 */
suspend fun pastikanObjekLedgerStok(db: KeikoDatabase) {
    // pastikanIndeksSync takes the database rather than a connection, so it runs before the writer
    // transaction below is opened.
    pastikanIndeksSync(db)
    // Drop and create commit together in one immediate transaction. Readers therefore see either
    // the old view or the new one, and the view always matches SQL_LEDGER even if an older
    // definition was stored.
    db.transaksiTulis { c ->
        c.execSQL("DROP VIEW IF EXISTS StokLedger")
        c.execSQL(SQL_LEDGER)
        // IF NOT EXISTS keeps earlier checkpoints. The primary key allows one stock value per
        // date, code and location, which the INSERT OR REPLACE in tulisSnapshot relies on.
        c.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABEL_SNAPSHOT (tanggalCheckpoint TEXT NOT NULL, kode TEXT NOT NULL, " +
                "lokasi TEXT NOT NULL, stok REAL NOT NULL, dibuat INTEGER NOT NULL, PRIMARY KEY (tanggalCheckpoint, kode, lokasi))"
        )
    }
}

/**
 * Stok buku per "kode|lokasi": awal baris Stock aktif + gerak ledger. [kodes] null = semua kode;
 * [tanpaVarian] membuang barang yang punya varian aktif.
 */
private suspend fun stokBukuPerKunci(db: KeikoDatabase, kodes: List<String>?, tanpaVarian: Boolean = false): Map<String, Double> {
    // The same filter text is appended to both halves of the UNION, which is why the code list is
    // bound twice. For example, kodes ["A","B"] gives " AND kode IN (?, ?)" in each half, with
    // arguments A, B, A, B.
    val filter = if (kodes == null) "" else " AND kode IN (${tanda(kodes.size)})"
    // This subquery has no parameters, so it does not shift bind positions.
    val varian = if (tanpaVarian) " AND kode NOT IN (SELECT kodeBarang FROM BarangVarian WHERE isDeleted = 0 AND kodeBarang IS NOT NULL)" else ""
    val arg = (kodes ?: emptyList()).toTypedArray()
    // SQL groups by raw lokasi. The Kotlin side then applies lokasiBaku and folds again, so Stock
    // rows with a null or blank lokasi merge with ledger rows at 'TK'. Example: Stock A with
    // lokasi '' and awal 5, plus ledger A at TK with qty −2, are two SQL groups that both key to
    // "A|TK" and fold to 3.0.
    return db.baca(
        "SELECT kode, lokasi, SUM(n) FROM (" +
            "SELECT kode, lokasi, awal AS n FROM Stock WHERE isDeleted = 0$filter$varian UNION ALL " +
            "SELECT kode, lokasi, qty FROM StokLedger WHERE kode IS NOT NULL$filter$varian) GROUP BY kode, lokasi",
        *arg, *arg,
    ) { "${it.getText(0)}|${lokasiBaku(it.getText(1))}" to it.getDouble(2) }
        .groupingBy { it.first }.fold(0.0) { a, b -> a + b.second }
}

/** Stok buku per kode (semua lokasi); null bila ledger tidak terbaca. */
suspend fun bacaStokBukuSemua(db: KeikoDatabase): Map<String, Double>? = runCatching {
    // Sums the per-location values by the text before the first '|'. Any exception, such as a
    // missing view, is turned into null instead of being thrown.
    stokBukuPerKunci(db, null).entries.groupingBy { it.key.substringBefore('|') }.fold(0.0) { a, e -> a + e.value }
}.getOrNull()

/** Stok buku satu kode (semua lokasi); null bila kode tidak punya baris stok maupun gerak. */
suspend fun bacaStokBukuSatuKode(db: KeikoDatabase, kode: String): Double? =
    stokBukuPerKunci(db, listOf(kode)).values.takeIf { it.isNotEmpty() }?.sum()

/**
 * Stok buku per "kode|lokasi" untuk barang tanpa varian aktif (stok barang bervarian mengikuti
 * variannya); null bila ledger tidak terbaca.
 */
suspend fun bacaStokBukuPerLokasi(db: KeikoDatabase): Map<String, Double>? =
    runCatching { stokBukuPerKunci(db, null, tanpaVarian = true) }.getOrNull()

/** Stok buku per "kode|lokasi" untuk [kodes]; null bila ledger tidak terbaca. */
suspend fun bacaStokBukuPerLokasiKodeList(db: KeikoDatabase, kodes: List<String>): Map<String, Double>? =
    runCatching { kodes.distinct().chunked(499).flatMap { stokBukuPerKunci(db, it).entries }.associate { it.key to it.value } }.getOrNull()

/** Tulis checkpoint stok buku tanggal [tanggal] (yyyy-MM-dd); baris yang ada ditimpa. Hasil: jumlah baris. */
suspend fun tulisSnapshotBuku(db: KeikoDatabase, tanggal: String): Int = tulisSnapshot(db, tanggal, hapusDulu = false)

/** Bangun ulang checkpoint tanggal [tanggal]: baris lamanya dihapus lalu ditulis dari buku kini. */
suspend fun buatUlangSnapshotBuku(db: KeikoDatabase, tanggal: String): Int = tulisSnapshot(db, tanggal, hapusDulu = true)

/**
 * The book is read before the write transaction opens, so the snapshot reflects the state at that
 * read. Each key is split at its first '|' back into kode and lokasi.
 */
private suspend fun tulisSnapshot(db: KeikoDatabase, tanggal: String, hapusDulu: Boolean): Int {
    val buku = stokBukuPerKunci(db, null)
    // One timestamp is shared by every row of this snapshot.
    val dibuat = System.currentTimeMillis()
    // The optional delete and all inserts commit together, so a rebuild never leaves a date
    // half-written.
    return db.transaksiTulis { c ->
        if (hapusDulu) c.jalankan("DELETE FROM $TABEL_SNAPSHOT WHERE tanggalCheckpoint = ?", tanggal)
        // INSERT OR REPLACE overwrites rows with the same date, code and location but leaves that
        // date's other rows. So without hapusDulu, a key that has vanished from the book keeps its
        // old value.
        c.usePrepared("INSERT OR REPLACE INTO $TABEL_SNAPSHOT (tanggalCheckpoint, kode, lokasi, stok, dibuat) VALUES (?, ?, ?, ?, ?)") { st ->
            for ((kunci, stok) in buku) {
                // reset() lets the one prepared statement be reused for every row. ikat rebinds
                // all five parameters each time, so no value carries over.
                st.reset()
                st.ikat(arrayOf<Any?>(tanggal, kunci.substringBefore('|'), kunci.substringAfter('|'), stok, dibuat))
                st.step()
            }
        }
        // The result is the number of book keys written, not a changes() count.
        buku.size
    }
}

/** Jumlah gerak stok per jenis dokumen; [hitungStok] = awal + masuk − keluar. */
data class KomponenStok(
    val awal: Double = 0.0, val beli: Double = 0.0, val jual: Double = 0.0, val returBeli: Double = 0.0,
    val returJual: Double = 0.0, val opname: Double = 0.0, val transfer: Double = 0.0, val pecah: Double = 0.0,
    val produksi: Double = 0.0, val pakai: Double = 0.0,
) {
    /**
     * jual, returBeli and pakai are kept as positive amounts and subtracted here, while opname,
     * transfer and pecah are already signed. Example: awal 10, beli 5, jual 3, opname −1 gives 10
     * + 5 − 3 − 1 = 11.
     */
    val hitungStok: Double get() = awal + beli - jual - returBeli + returJual + opname + transfer + pecah + produksi - pakai

    /**
     * A field-by-field sum, used to accumulate several Stock rows or several ledger groups of one
     * code.
     */
    operator fun plus(o: KomponenStok) = KomponenStok(
        awal + o.awal, beli + o.beli, jual + o.jual, returBeli + o.returBeli, returJual + o.returJual,
        opname + o.opname, transfer + o.transfer, pecah + o.pecah, produksi + o.produksi, pakai + o.pakai,
    )

    /**
     * Ledger sums are signed, so outflow kinds are negated to store them as positive amounts. For
     * example, a jual sum of −4 becomes jual = 4, and hitungStok subtracts it back to −4. Any
     * unrecognised jenis falls into pakai.
     */
    companion object {
        /** Komponen dari satu jumlah ledger bertanda jenis [jenis]. */
        fun dariLedger(jenis: String, qty: Double) = when (jenis) {
            "beli" -> KomponenStok(beli = qty)
            "jual" -> KomponenStok(jual = -qty)
            "returBeli" -> KomponenStok(returBeli = -qty)
            "returJual" -> KomponenStok(returJual = qty)
            "opname" -> KomponenStok(opname = qty)
            "transfer" -> KomponenStok(transfer = qty)
            "pecah" -> KomponenStok(pecah = qty)
            "produksi" -> KomponenStok(produksi = qty)
            else -> KomponenStok(pakai = -qty)
        }
    }
}

/** Diagnosa satu kode: kolom counter tabel Stock lawan buku dokumen. */
data class DiagnosaStok(
    val kode: String,
    val nama: String,
    val counter: KomponenStok,
    val ledger: KomponenStok,
    val jumlahBarisLedger: Int,
) {
    /**
     * Positive when the Stock counters show more than the book derived from documents.
     */
    val selisih: Double get() = counter.hitungStok - ledger.hitungStok
}

/**
 * Bandingkan counter stok (awal + kolom gerak baris Stock aktif) dengan buku dokumen (awal + gerak
 * ledger) per kode. [cariKode] menyaring kode atau nama (memuat, tanpa beda huruf); [hanyaSelisih]
 * hanya kode yang berselisih. Selisih terbesar dulu, paling banyak [batasHasil].
 */
suspend fun diagnosaStokLedger(db: KeikoDatabase, cariKode: String?, hanyaSelisih: Boolean, batasHasil: Int): List<DiagnosaStok> {
    // A code may have several active Stock rows, for example one per location, so components are
    // summed per code.
    val counter = HashMap<String, KomponenStok>()
    val nama = HashMap<String, String>()
    // The name comes from Stock.nama, then the first matching Barang.nama, and otherwise ''.
    // SQLite's getDouble reads a NULL column as 0.0.
    db.baca("SELECT s.kode, s.awal, s.beli, s.jual, s.returBeli, s.returJual, s.opname, s.transfer, s.pecah, s.produksi, s.pakai, COALESCE(s.nama, (SELECT b.nama FROM Barang b WHERE b.kode = s.kode LIMIT 1), '') FROM Stock s WHERE s.isDeleted = 0") {
        val k = KomponenStok(it.getDouble(1), it.getDouble(2), it.getDouble(3), it.getDouble(4), it.getDouble(5),
            it.getDouble(6), it.getDouble(7), it.getDouble(8), it.getDouble(9), it.getDouble(10))
        Triple(it.getText(0), k, it.getText(11))
    }.forEach { (kode, k, n) ->
        counter[kode] = (counter[kode] ?: KomponenStok()) + k
        // When a code has several rows, the first non-empty name is kept.
        if (n.isNotEmpty()) nama.putIfAbsent(kode, n)
    }
    val ledger = HashMap<String, KomponenStok>()
    val jumlah = HashMap<String, Int>()
    // Grouping by code and jenis in SQL lets each group map onto one KomponenStok field through
    // dariLedger. COUNT(*) keeps the number of raw ledger lines per code.
    db.baca("SELECT kode, jenis, SUM(qty), COUNT(*) FROM StokLedger WHERE kode IS NOT NULL GROUP BY kode, jenis") {
        Triple(it.getText(0), KomponenStok.dariLedger(it.getText(1), it.getDouble(2)), it.getInt(3))
    }.forEach { (kode, k, n) ->
        ledger[kode] = (ledger[kode] ?: KomponenStok()) + k
        jumlah[kode] = (jumlah[kode] ?: 0) + n
    }
    // A null or blank search means no filter.
    val cari = cariKode?.trim()?.lowercase()?.ifEmpty { null }
    // Codes from either side are included, and the set union removes duplicates. A code with
    // movements but no Stock row gets zero counters, and the reverse also holds.
    return (counter.keys + ledger.keys).asSequence()
        .filter { cari == null || cari in it.lowercase() || cari in nama[it].orEmpty().lowercase() }
        .map { kode ->
            val c = counter[kode] ?: KomponenStok()
            // The ledger side borrows the counter's awal, because the book is awal plus movements.
            // selisih therefore reflects only the movement columns.
            DiagnosaStok(kode, nama[kode].orEmpty(), c, (ledger[kode] ?: KomponenStok()).copy(awal = c.awal), jumlah[kode] ?: 0)
        }
        .filter { !hanyaSelisih || abs(it.selisih) > TOLERANSI_STOK }
        .sortedByDescending { abs(it.selisih) }
        .take(batasHasil)
        .toList()
}
