/*
 * Finds the stored row that already holds a business key, then decides whether an incoming entity
 * may be upserted. cariBarisBerkunci resolves the table and column names against the SQLite schema
 * before building its query, so only names that exist in the schema reach the SQL text.
 * siapkanUpsertBerkunci uses that row to accept the entity, reject it, or move it onto a
 * tombstone's id.
 */
package snr.keikopos.db.dao

import androidx.room.useReaderConnection
import snr.keikopos.db.KeikoDatabase

/** Baris tersimpan yang memegang satu kunci bisnis: id (primary key), versi, status tombstone. */
data class BarisBerkunci(val id: String, val rowVersion: Long, val isDeleted: Int)

/**
 * Baris [tabel] yang kolom-kolom [kunci]-nya sama dengan nilai kiriman; baris aktif didahulukan,
 * lalu versi terbaru. Nama tabel dan kolom dicocokkan ke skema (tanpa beda huruf besar/kecil);
 * null bila kunci kosong, tabel atau kolom tidak dikenal, atau tidak ada baris cocok.
 */
suspend fun KeikoDatabase.cariBarisBerkunci(tabel: String, kunci: List<Pair<String, String>>): BarisBerkunci? {
    /**
     * With no key columns, the WHERE clause below would be empty.
     */
    if (kunci.isEmpty()) return null
    return useReaderConnection { conn ->
        val nama = conn.usePrepared("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ? COLLATE NOCASE") {
            it.bindText(1, tabel)
            if (it.step()) it.getText(0) else null
        } ?: return@useReaderConnection null
        // kolom (huruf kecil -> nama asli) dan kolom primary key
        val kolom = mutableMapOf<String, String>()
        var pk: String? = null
        conn.usePrepared("PRAGMA table_info(\"${nama.replace("\"", "\"\"")}\")") {
            while (it.step()) {
                val k = it.getText(1)
                kolom[k.lowercase()] = k
                if (it.getLong(5) == 1L) pk = k
            }
        }
        // Any key column the table lacks aborts the whole lookup with null.
        val kolomKunci = kunci.map { (k, _) -> kolom[k.lowercase()] ?: return@useReaderConnection null }
        // A column named id is preferred; otherwise the first primary-key column is used.
        val idKolom = kolom["id"] ?: pk ?: return@useReaderConnection null
        // Tables without rowVersion or isDeleted substitute the literal 0, so the select and ORDER
        // BY still work.
        val versi = kolom["rowversion"] ?: "0"
        val hapus = kolom["isdeleted"] ?: "0"
        // ORDER BY 3, 2 DESC puts active rows first, then the highest version. For example, given
        // (a, version 5, deleted) and (b, version 3, active), b is returned.
        val sql = "SELECT \"$idKolom\", COALESCE($versi, 0), COALESCE($hapus, 0) FROM \"$nama\" WHERE " +
            kolomKunci.joinToString(" AND ") { "\"$it\" = ?" } + " ORDER BY 3, 2 DESC LIMIT 1"
        conn.usePrepared(sql) { st ->
            kunci.forEachIndexed { i, (_, nilai) -> st.bindText(i + 1, nilai) }
            if (st.step()) BarisBerkunci(st.getText(0), st.getLong(1), st.getLong(2).toInt()) else null
        }
    }
}

/**
 * Baris [entity] yang siap di-upsert ke [tabel], atau null bila ditolak. Tanpa baris lain yang
 * memegang [kunci], entity diterima apa adanya. Dengan [versiDari], kiriman yang lebih tua dari
 * baris pemegang kunci ditolak. Pemegang dengan id yang sama: diterima; pemegang lain yang sudah
 * tombstone: dipakai ulang lewat [salinDariTombstone] (id kanonik); pemegang lain yang aktif: ditolak.
 */
suspend fun <T> KeikoDatabase.siapkanUpsertBerkunci(
    tabel: String,
    kunci: List<Pair<String, String>>,
    entity: T,
    idDari: (T) -> String,
    salinDariTombstone: (T, BarisBerkunci) -> T,
    versiDari: ((T) -> Long)? = null,
): T? {
    val pemegang = cariBarisBerkunci(tabel, kunci) ?: return entity
    // The version check runs before the id check, so an older version is rejected even for the
    // same id, while an equal version passes.
    if (versiDari != null && versiDari(entity) < pemegang.rowVersion) return null
    return when {
        // The same id means the entity overwrites its own row.
        pemegang.id == idDari(entity) -> entity
        // A deleted holder with another id is reused, so the upsert lands on the tombstone's id
        // instead of creating a duplicate key.
        pemegang.isDeleted != 0 -> salinDariTombstone(entity, pemegang)
        else -> null
    }
}
