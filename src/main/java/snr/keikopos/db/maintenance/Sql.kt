/*
 * Thin helpers for raw SQL over Room's pooled connections. Callers choose the reader connection
 * through baca or an immediate write transaction through transaksiTulis. The connection helpers
 * then prepare the statement, bind positional arguments with ikat, and either collect mapped rows
 * or report how many rows a write changed. The remaining helpers read schema metadata or build SQL
 * text such as placeholder lists, quoted identifiers and the default "TK" location.
 */
package snr.keikopos.db.maintenance

import androidx.room.PooledConnection
import androidx.room.immediateTransaction
import androidx.room.useReaderConnection
import androidx.room.useWriterConnection
import androidx.sqlite.SQLiteStatement
import snr.keikopos.db.KeikoDatabase

/** Ikat [nilai] ke parameter `?` berurutan (null, teks, bilangan bulat, pecahan, boolean). */
internal fun SQLiteStatement.ikat(nilai: Array<out Any?>) {
    // Parameter positions are 1-based, so element 0 binds to the first ?. Int and Boolean widen to
    // Long, with true → 1 and false → 0. Any other non-null type is bound as its toString() text.
    nilai.forEachIndexed { i, v ->
        when (v) {
            null -> bindNull(i + 1)
            is String -> bindText(i + 1, v)
            is Int -> bindLong(i + 1, v.toLong())
            is Long -> bindLong(i + 1, v)
            is Double -> bindDouble(i + 1, v)
            is Boolean -> bindLong(i + 1, if (v) 1L else 0L)
            else -> bindText(i + 1, v.toString())
        }
    }
}

/** Semua baris hasil [sql], tiap baris dipetakan [baris]. */
internal suspend fun <T> PooledConnection.daftar(sql: String, vararg nilai: Any?, baris: (SQLiteStatement) -> T): List<T> =
    usePrepared(sql) { st ->
        st.ikat(nilai)
        // Each step() advances the one statement to the next row, and the mapper reads columns
        // from that same statement. It must therefore copy values out rather than keep the
        // statement.
        buildList { while (st.step()) add(baris(st)) }
    }

/** Jalankan satu pernyataan tulis; hasilnya jumlah baris yang berubah. */
internal suspend fun PooledConnection.jalankan(sql: String, vararg nilai: Any?): Int {
    // The boolean from step() is ignored; the affected-row count comes from the query below
    // instead.
    usePrepared(sql) { st -> st.ikat(nilai); st.step() }
    // changes() reports rows touched by the most recently completed write on this same connection.
    // It must therefore run right after the write and on the same PooledConnection.
    return usePrepared("SELECT changes()") { st -> st.step(); st.getInt(0) }
}

/** Baca lewat koneksi pembaca. */
internal suspend fun <T> KeikoDatabase.baca(sql: String, vararg nilai: Any?, baris: (SQLiteStatement) -> T): List<T> =
    useReaderConnection { it.daftar(sql, *nilai, baris = baris) }

/** Jalankan [blok] dalam satu transaksi tulis (BEGIN IMMEDIATE) pada koneksi penulis. */
internal suspend fun <T> KeikoDatabase.transaksiTulis(blok: suspend (PooledConnection) -> T): T =
    useWriterConnection { tx -> tx.immediateTransaction { blok(this) } }

/** Kolom-kolom tabel [tabel]. */
internal suspend fun PooledConnection.kolom(tabel: String): Set<String> =
    daftar("SELECT name FROM pragma_table_info(?)", tabel) { it.getText(0) }.toSet()

/** Tabel data tenant: selain tabel SQLite, Room, pelacak sync dan snapshot buku. */
internal suspend fun PooledConnection.tabelData(): List<String> =
    daftar(
        "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' " +
            "AND name NOT LIKE 'room%' AND name NOT LIKE 'sync%' AND name NOT IN ('android_metadata', ?) ORDER BY name",
        TABEL_SNAPSHOT,
    ) { it.getText(0) }

/** Daftar `?` sebanyak [n] untuk `IN (...)`. */
internal fun tanda(n: Int) = List(n) { "?" }.joinToString(", ")

/** Nama tabel sebagai identifier SQL. */
internal fun kutip(nama: String): String = "\"" + nama.replace("\"", "\"\"") + "\""

/** Lokasi stok baku: kosong berarti toko ("TK"). */
internal fun lokasiBaku(lokasi: String?): String = lokasi?.trim()?.ifEmpty { null } ?: "TK"

/**
 * Floating-point sums are compared with a margin rather than exact equality. diagnosaStokLedger
 * treats a stock difference whose absolute value is at most 0.0001 as no difference.
 */
internal const val TOLERANSI_STOK = 0.0001
internal const val TOLERANSI_RUPIAH = 0.005
