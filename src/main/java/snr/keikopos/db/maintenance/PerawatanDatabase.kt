/*
 * Runs maintenance work on the Keiko database: a WAL checkpoint, a compact backup copy, VACUUM and
 * REINDEX, counting or purging old soft-deleted rows, and resetting all transaction data. Every
 * call that changes the database uses the writer connection. Counting and purging tombstones share
 * one closure, so both select the same rows, but the count runs on a reader connection and the
 * purge runs inside one write transaction. A row counts as deleted only through its isDeleted
 * flag. Its rowVersion is read as a millisecond time to judge its age, and the reset raises that
 * version so the change moves forward.
 */
package snr.keikopos.db.maintenance

import androidx.room.execSQL
import androidx.room.useReaderConnection
import androidx.room.useWriterConnection
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import snr.keikopos.db.KeikoDatabase

/** Pindahkan isi WAL ke berkas utama dan kosongkan WAL (tanpa efek pada mode jurnal lain). */
suspend fun checkpointDatabaseWal(db: KeikoDatabase) {
    db.useWriterConnection { c -> c.usePrepared("PRAGMA wal_checkpoint(TRUNCATE)") { it.step() } }
}

/**
 * Salin database ke `backup/keikopos-<waktu>.db` di samping berkasnya (VACUUM INTO: salinan utuh dan
 * rapat, termasuk isi WAL). Hasil: path berkas cadangan.
 */
suspend fun backupDatabaseFile(db: KeikoDatabase): String = db.useWriterConnection { c ->
    val utama = c.daftar("SELECT file FROM pragma_database_list WHERE name = 'main'") { it.getText(0) }.single()
    // single() throws if no 'main' row comes back. A blank file name means there is no folder
    // beside the database to hold the backup.
    require(utama.isNotBlank()) { "database tanpa berkas" }
    // The result of mkdirs is ignored. If the folder cannot be made, the VACUUM INTO below fails
    // and throws.
    val folder = File(File(utama).absoluteFile.parentFile, "backup").apply { mkdirs() }
    // The timestamp goes down to milliseconds, so backups taken in different milliseconds get
    // different names. SQLite's VACUUM INTO refuses a target that already exists and is not empty.
    val tujuan = File(folder, "keikopos-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")) + ".db")
    // The target path is bound as a parameter, so quotes or other special characters in the path
    // need no escaping.
    c.usePrepared("VACUUM INTO ?") { it.bindText(1, tujuan.absolutePath); it.step() }
    tujuan.absolutePath
}

/** VACUUM: tulis ulang berkas agar rapat. Galat dikembalikan sebagai [Result]. */
suspend fun vacuumDatabase(db: KeikoDatabase): Result<Unit> =
    runCatching { db.useWriterConnection { it.execSQL("VACUUM") } }

/** REINDEX: bangun ulang semua indeks. Galat dikembalikan sebagai [Result]. */
suspend fun KeikoDatabase.reindexDatabase(): Result<Unit> =
    runCatching { useWriterConnection { it.execSQL("REINDEX") } }

/** Versi terkecil yang dianggap waktu (ms, 2001-09-09); tombstone berversi lebih kecil tidak diketahui umurnya. */
private const val VERSI_WAKTU_MIN = 1_000_000_000_000L

/** Kepala dokumen yang tidak boleh dihapus selama masih punya rincian hidup (rincian tanpa kepala terhitung aktif). */
private val RINCIAN_HIDUP = mapOf(
    "JualHead" to "SELECT 1 FROM JualDetail d WHERE d.noTrx = t.noTrx AND d.isDeleted = 0",
    "BeliHead" to "SELECT 1 FROM BeliDetail d WHERE d.noTrx = t.noTrx AND d.isDeleted = 0",
    "ReturJualHead" to "SELECT 1 FROM ReturJualDetail d WHERE d.noTrx = t.noTrx AND d.isDeleted = 0",
    "ReturBeliHead" to "SELECT 1 FROM ReturBeliDetail d WHERE d.noTrx = t.noTrx AND d.isDeleted = 0",
    "TransferStockHead" to "SELECT 1 FROM TransferStockDetail d WHERE d.idTransfer = t.noTrx AND d.isDeleted = 0",
    "PecahStockHead" to "SELECT 1 FROM PecahStockDetail d WHERE d.noTrx = t.noTrx AND d.isDeleted = 0",
    "StockUseHead" to "SELECT 1 FROM StockUseDetail d WHERE d.noTrx = t.noTrx AND d.isDeleted = 0",
    "JurnalHead" to "SELECT 1 FROM JurnalDetail d WHERE d.headId = t.id AND d.isDeleted = 0",
)

/** Per tabel ber-tombstone: [aksi] atas baris bertanda hapus yang versinya (waktu) lebih tua dari [umurHari]. */
private suspend fun KeikoDatabase.tombstoneLama(umurHari: Int, hapus: Boolean): Map<String, Int> {
    // Int times a Long literal gives a Long, so large day counts do not overflow. For example, 30
    // days puts the cutoff 2,592,000,000 ms before now.
    val batas = System.currentTimeMillis() - umurHari * 86_400_000L
    // Only tables that have both isDeleted and rowVersion are considered. The syarat text uses
    // alias t, and the correlated NOT EXISTS from RINCIAN_HIDUP refers to t as well.
    val kerja: suspend (androidx.room.PooledConnection) -> Map<String, Int> = { c ->
        c.tabelData().filter { c.kolom(it).containsAll(listOf("isDeleted", "rowVersion")) }.associateWith { tabel ->
            val syarat = "FROM ${kutip(tabel)} t WHERE t.isDeleted <> 0 AND t.rowVersion BETWEEN ? AND ?" +
                (RINCIAN_HIDUP[tabel]?.let { " AND NOT EXISTS ($it)" } ?: "")
            // The delete goes through a rowid subquery, so the aliased condition can be reused
            // word for word. A head that still has a live detail, or a row versioned below
            // VERSI_WAKTU_MIN, is never removed.
            if (hapus) c.jalankan("DELETE FROM ${kutip(tabel)} WHERE rowid IN (SELECT t.rowid $syarat)", VERSI_WAKTU_MIN, batas)
            else c.daftar("SELECT COUNT(*) $syarat", VERSI_WAKTU_MIN, batas) { it.getInt(0) }.single()
        }.filterValues { it > 0 }
    }
    // Deleting runs in a write transaction, and counting uses a reader connection. In both cases,
    // tables whose result is 0 are left out of the map.
    return if (hapus) transaksiTulis(kerja) else useReaderConnection { kerja(it) }
}

/** Jumlah tombstone lebih tua dari [umurHari] per tabel (tabel tanpa tombstone lama tidak dicantumkan). */
suspend fun KeikoDatabase.hitungTombstoneLama(umurHari: Int): Map<String, Int> = tombstoneLama(umurHari, hapus = false)

/** Hapus permanen tombstone lebih tua dari [umurHari]; hasil: jumlah terhapus per tabel. */
suspend fun KeikoDatabase.hapusTombstoneLama(umurHari: Int): Map<String, Int> = tombstoneLama(umurHari, hapus = true)

/**
 * barisDitandai is the total of rows flagged across the tables. gagal lists the tables whose
 * UPDATE threw. stokDinolkan is false if any of the three stock updates failed.
 */
data class HasilResetTransaksi(val barisDitandai: Int, val tabelDiproses: Int, val gagal: List<String>, val stokDinolkan: Boolean)

/** Tabel transaksi yang ditandai hapus oleh [resetTransaksiData]. */
private val TABEL_TRANSAKSI = listOf(
    "JualHead", "JualDetail", "ReturJualHead", "ReturJualDetail", "JualOrderHead", "JualOrderDetail", "Piutang",
    "BeliHead", "BeliDetail", "ReturBeliHead", "ReturBeliDetail", "Hutang", "HutangExpedisi", "UangMukaSupplier", "BilyetGiro",
    "TransferStockHead", "TransferStockDetail", "PecahStockHead", "PecahStockDetail", "StockOpname", "StockUseHead", "StockUseDetail",
    "KasMasuk", "KasKeluar", "BiayaOperasional", "JurnalHead", "JurnalDetail",
    "ProductionOrder", "ProductionMaterialUse", "ProductionResult", "ProductionPayment", "ProductionJaminan",
    "ProductionReturn", "ProductionOverheadCost", "ProductionPlan",
)

/**
 * Reset transaksi: semua baris hidup tabel transaksi ditandai hapus (versi [sekarang], ms) dan stok
 * (Stock beserta kolom geraknya, varian, batch) dinolkan, dalam satu transaksi. Tabel yang gagal
 * dicatat namanya; tabel lain tetap diproses.
 */
suspend fun resetTransaksiData(db: KeikoDatabase, sekarang: Long): HasilResetTransaksi = db.transaksiTulis { c ->
    var baris = 0
    // A table that is missing, or lacks the isDeleted or rowVersion columns, makes its UPDATE
    // throw. Its name is added here and the loop moves on to the next table.
    val gagal = mutableListOf<String>()
    for (tabel in TABEL_TRANSAKSI) {
        try {
            // MAX(?, rowVersion + 1) makes the version always go up. With sekarang = 1000 and
            // rowVersion = 1500, the new version is 1501, not 1000.
            baris += c.jalankan("UPDATE ${kutip(tabel)} SET isDeleted = 1, rowVersion = MAX(?, rowVersion + 1) WHERE isDeleted = 0", sekarang)
        } catch (e: Exception) {
            gagal += tabel
        }
    }
    // The three stock updates are reported as one flag. If a later one fails, any earlier one in
    // the block has already run inside the transaction.
    val stok = runCatching {
        // ?1 binds sekarang once and uses it for both rowVersion and tanggalUpdate.
        c.jalankan(
            "UPDATE Stock SET awal = 0, beli = 0, jual = 0, returBeli = 0, returJual = 0, opname = 0, transfer = 0, pecah = 0, " +
                "produksi = 0, pakai = 0, stok = 0, stokVal = 0, rowVersion = MAX(?1, rowVersion + 1), tanggalUpdate = ?1 WHERE isDeleted = 0",
            sekarang,
        )
        // The stok <> 0 filter leaves rows that are already zero untouched, so their versions do
        // not change.
        c.jalankan("UPDATE BarangVarian SET stok = 0, rowVersion = MAX(?, rowVersion + 1) WHERE isDeleted = 0 AND stok <> 0", sekarang)
        c.jalankan("UPDATE BatchStock SET stok = 0, rowVersion = MAX(?, rowVersion + 1) WHERE isDeleted = 0 AND stok <> 0", sekarang)
    }.isSuccess
    // tabelDiproses counts the tables whose UPDATE did not throw, even if that table had no live
    // rows.
    HasilResetTransaksi(baris, TABEL_TRANSAKSI.size - gagal.size, gagal, stok)
}
