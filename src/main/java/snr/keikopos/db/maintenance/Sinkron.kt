/*
 * Keeps the sync bookkeeping: a journal of write events on data tables, a table of oversell
 * records, and a process-wide allocator of row version numbers. pastikanIndeksSync creates the
 * tables and installs the TEMP triggers. TEMP triggers live only as long as the writer connection
 * that created them, so only writes on that connection are logged. Readers of the change feed
 * group the journal by entity, and seqJejak and tandaiJejak let a series of writes be tagged with
 * a device afterwards. versiBlok and versiSesudah give each written row a version above its
 * previous one without touching the database.
 */
package snr.keikopos.db.maintenance

import androidx.room.PooledConnection
import androidx.room.execSQL
import androidx.room.useWriterConnection
import java.util.WeakHashMap
import snr.keikopos.db.KeikoDatabase

/*
 * Pembukuan sync. `sync_journal` mencatat tiap tulis ke tabel data (seq naik, entity = nama tabel,
 * status 1 = baris baru, 2 = baris diubah); umpan perubahan membaca seq tertinggi per entity sesudah
 * kursor perangkat. Pencatatnya trigger TEMP pada koneksi penulis Room (semua tulis Room lewat
 * koneksi itu), sehingga berkas salinan (VACUUM INTO, snapshot) tidak membawa trigger yang
 * merujuk tabel pelacak. `sync_oversell` menyimpan stok minus yang terjadi saat push nota.
 */

/** Entity yang tersentuh dan seq sentuhan terakhirnya. */
data class SentuhanSync(val entity: String, val seq: Long)

/** Satu baris jejak tulis sync. */
data class JejakPush(val waktu: Long, val deviceId: String?, val entity: String, val status: Int, val seq: Long)

/** Satu catatan oversell: stok [stok] (minus) barang [kode] di [lokasi] sesudah nota [noTrx]. */
data class Oversell(val kode: String, val lokasi: String, val noTrx: String, val stok: Double, val waktu: Long)

/** Jejak yang disimpan selain sentuhan terakhir tiap entity. */
private const val JEJAK_DISIMPAN = 5000

/**
 * This SQL expression is evaluated each time a trigger fires and yields a whole number of
 * milliseconds. Trigger bodies cannot take bound parameters, so the clock is read inside SQL.
 */
private const val WAKTU_MS = "CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER)"

/**
 * Pastikan tabel pelacak sync dan indeksnya ada, pasang trigger pencatat sentuhan (TEMP, pada koneksi
 * penulis) untuk setiap tabel data, dan pangkas jurnal lama (sentuhan terakhir tiap entity tetap ada).
 */
suspend fun pastikanIndeksSync(db: KeikoDatabase) {
    // Every statement except the final prune uses IF NOT EXISTS, so calling this again leaves
    // existing objects as they are.
    db.useWriterConnection { c ->
        c.execSQL(
            "CREATE TABLE IF NOT EXISTS sync_journal (seq INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "entity TEXT NOT NULL, deviceId TEXT, status INTEGER NOT NULL, waktu INTEGER NOT NULL)"
        )
        // This index serves the per-entity MAX(seq) grouping used by pruning and by the change
        // feed.
        c.execSQL("CREATE INDEX IF NOT EXISTS sync_journal_entity ON sync_journal (entity, seq)")
        // The composite primary key lets INSERT OR REPLACE in catatOversell overwrite the record
        // for the same note, item and location.
        c.execSQL(
            "CREATE TABLE IF NOT EXISTS sync_oversell (kode TEXT NOT NULL, lokasi TEXT NOT NULL, noTrx TEXT NOT NULL, " +
                "stok REAL NOT NULL, waktu INTEGER NOT NULL, PRIMARY KEY (noTrx, kode, lokasi))"
        )
        // This index supports bacaOversell, which filters and orders by waktu.
        c.execSQL("CREATE INDEX IF NOT EXISTS sync_oversell_waktu ON sync_oversell (waktu)")
        // Triggers are installed for each table that tabelData returns.
        for (tabel in c.tabelData()) {
            // The table name is embedded as a SQL string literal with any single quotes doubled,
            // because the trigger body is fixed text.
            val entity = "'" + tabel.replace("'", "''") + "'"
            // Each table gets two triggers, sync_<tabel>_i for INSERT logging status 1 and
            // sync_<tabel>_u for UPDATE logging status 2.
            for ((akhiran, peristiwa, status) in listOf(Triple("i", "INSERT", 1), Triple("u", "UPDATE", 2))) {
                // Triggers leave deviceId null, and tandaiJejak fills it later. IF NOT EXISTS
                // keeps any trigger of the same name already on this connection.
                c.execSQL(
                    "CREATE TEMP TRIGGER IF NOT EXISTS ${kutip("sync_${tabel}_$akhiran")} AFTER $peristiwa ON main.${kutip(tabel)} " +
                        "BEGIN INSERT INTO sync_journal (entity, status, waktu) VALUES ($entity, $status, $WAKTU_MS); END"
                )
            }
        }
        // Rows at or below the highest seq minus JEJAK_DISIMPAN are deleted unless they are their
        // entity's latest. With a highest seq of 12000, rows up to 7000 go, but each entity keeps
        // its last one. AUTOINCREMENT ensures deleted seq values are never reused.
        c.jalankan(
            "DELETE FROM sync_journal WHERE seq <= (SELECT IFNULL(MAX(seq), 0) FROM sync_journal) - ? " +
                "AND seq NOT IN (SELECT MAX(seq) FROM sync_journal GROUP BY entity)",
            JEJAK_DISIMPAN,
        )
    }
}

/** Entity yang tersentuh sesudah kursor [sejak], masing-masing dengan seq tertingginya. */
suspend fun bacaSentuhanSyncSejak(db: KeikoDatabase, sejak: Long): List<SentuhanSync> =
    db.baca("SELECT entity, MAX(seq) FROM sync_journal WHERE seq > ? GROUP BY entity ORDER BY entity", sejak) {
        // Each entity appears once with its newest seq after the cursor. The caller can store the
        // largest as its next cursor.
        SentuhanSync(it.getText(0), it.getLong(1))
    }

/**
 * The extension and the top-level function would compile to the same JVM signature, so the
 * extension needs its own JVM name.
 */
@JvmName("bacaSentuhanSyncSejakDb")
suspend fun KeikoDatabase.bacaSentuhanSyncSejak(sejak: Long): List<SentuhanSync> = bacaSentuhanSyncSejak(this, sejak)

/** Seq sentuhan tertinggi (0 bila jurnal kosong). */
suspend fun seqSentuhanSyncMaksimum(db: KeikoDatabase): Long =
    db.baca("SELECT IFNULL(MAX(seq), 0) FROM sync_journal") { it.getLong(0) }.single()

/**
 * This renames the JVM method for the same reason as the other extension wrappers.
 */
@JvmName("seqSentuhanSyncMaksimumDb")
suspend fun KeikoDatabase.seqSentuhanSyncMaksimum(): Long = seqSentuhanSyncMaksimum(this)

/** [batas] jejak tulis terbaru, terbaru dulu. */
suspend fun bacaJejakPush(db: KeikoDatabase, batas: Int): List<JejakPush> =
    db.baca("SELECT waktu, deviceId, entity, status, seq FROM sync_journal ORDER BY seq DESC LIMIT ?", batas) {
        // Rows not yet tagged by tandaiJejak come back with a null deviceId.
        JejakPush(it.getLong(0), if (it.isNull(1)) null else it.getText(1), it.getText(2), it.getInt(3), it.getLong(4))
    }

/**
 * The extension gets a distinct JVM name to avoid clashing with bacaJejakPush(db, batas).
 */
@JvmName("bacaJejakPushDb")
suspend fun KeikoDatabase.bacaJejakPush(batas: Int): List<JejakPush> = bacaJejakPush(this, batas)

/** Tandai jejak sesudah [seqAwal] yang belum bertanda sebagai tulisan perangkat [deviceId]. */
internal suspend fun PooledConnection.tandaiJejak(seqAwal: Long, deviceId: String) {
    // Every untagged row above seqAwal is tagged, including rows written on the same connection by
    // other work since seqAwal was read. Rows that are already tagged keep their device.
    jalankan("UPDATE sync_journal SET deviceId = ? WHERE seq > ? AND deviceId IS NULL", deviceId, seqAwal)
}

/**
 * This gives the current highest seq, or 0 for an empty journal, on the caller's connection.
 * Inside a transaction it also sees that transaction's own uncommitted rows.
 */
internal suspend fun PooledConnection.seqJejak(): Long =
    daftar("SELECT IFNULL(MAX(seq), 0) FROM sync_journal") { it.getLong(0) }.single()

/**
 * The map holds the last version handed out for each database. A weak key lets a closed,
 * unreferenced database drop out, and every access locks on this map.
 */
private val versiTerakhir = WeakHashMap<KeikoDatabase, Long>()

/**
 * Pesan [jumlah] nomor versi berurutan untuk [db]; hasilnya nomor pertama. Versi mengikuti jam
 * (milidetik) dan tidak pernah mundur dari blok sebelumnya, sehingga baris yang ditulis sesudahnya
 * selalu bernomor lebih tinggi. Tidak menyentuh database, jadi aman dipanggil di luar transaksi.
 */
fun versiBlok(db: KeikoDatabase, jumlah: Int): Long = synchronized(versiTerakhir) {
    // The block starts at the current clock or one above the last block, whichever is larger. With
    // the clock at 1000 and the last version 1004, it starts at 1005.
    val dasar = maxOf(System.currentTimeMillis(), (versiTerakhir[db] ?: 0L) + 1)
    // The block reserves dasar through dasar + jumlah − 1, and a jumlah of 0 or below reserves one
    // number. A jumlah of 3 from 1005 records 1007 as the last.
    versiTerakhir[db] = dasar + jumlah.coerceAtLeast(1) - 1
    dasar
}

/**
 * The JVM name keeps the extension apart from versiBlok(db, jumlah), which has the same parameter
 * types.
 */
@JvmName("versiBlokDb")
fun KeikoDatabase.versiBlok(jumlah: Int): Long = versiBlok(this, jumlah)

/** Versi baru untuk baris yang versinya [lama]: satu blok baru, tidak pernah di bawah lama + 1. */
internal fun KeikoDatabase.versiSesudah(lama: Long): Long = maxOf(versiBlok(this, 1), lama + 1)

/** Catat oversell barang [kode] di [lokasi] oleh nota [noTrx]; catatan yang sama ditimpa. */
suspend fun catatOversell(db: KeikoDatabase, kode: String, lokasi: String, noTrx: String, stok: Double, waktu: Long) {
    // The single insert runs in a write transaction, so it goes through the writer connection.
    db.transaksiTulis {
        // The location is passed through lokasiBaku before being stored and used as part of the
        // key. A waktu of 0 or below is replaced by the current clock.
        it.jalankan(
            "INSERT OR REPLACE INTO sync_oversell (kode, lokasi, noTrx, stok, waktu) VALUES (?, ?, ?, ?, ?)",
            kode, lokasiBaku(lokasi), noTrx, stok, if (waktu > 0L) waktu else System.currentTimeMillis(),
        )
    }
}

/** Catatan oversell sejak waktu [sejak] (ms), terlama dulu, paling banyak [batas]. */
suspend fun bacaOversell(db: KeikoDatabase, sejak: Long, batas: Int): List<Oversell> =
    db.baca("SELECT kode, lokasi, noTrx, stok, waktu FROM sync_oversell WHERE waktu >= ? ORDER BY waktu, noTrx LIMIT ?", sejak, batas) {
        // Results are ordered by waktu, then noTrx, and limited to batas rows.
        Oversell(it.getText(0), it.getText(1), it.getText(2), it.getDouble(3), it.getLong(4))
    }
