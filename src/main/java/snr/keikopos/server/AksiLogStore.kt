/*
 * Keeps a per-email history of action entries and per-table report snapshots in its own SQLite
 * file, through one shared connection guarded by one lock. buka must succeed first; until then
 * simpan returns 0 and the queries return empty lists. simpan writes a batch of entries and their
 * snapshots in one transaction, keyed so that re-sent entries are skipped. It then deletes rows
 * older than the retention window, at most once per calendar day per process run. aksi pages
 * through history by receive time, potretTerakhir picks the newest snapshot per device and table,
 * and selisih groups those snapshots to flag tables whose counts differ between devices.
 */
package snr.keikopos.server

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.time.LocalDate
import java.time.ZoneId
import snr.keikopos.shared.repository.AksiEntry

/**
 * Gudang riwayat aksi & potret laporan: berkas SQLite terpisah supaya query
 * laporan tidak mengganggu berkas inti.
 *
 * Retensi: riwayat disimpan 90 hari kalender; baris aksi/potret yang jam
 * terimanya lewat dari itu dibuang sekali sehari saat ada unggahan masuk.
 * Potret laporan menjadi dasar laporan "selisih antar perangkat", yang
 * selalu membaca titik TERBARU per perangkat dalam jendela.
 */
object AksiLogStore {

    /**
     * Counted in calendar days back from today's local date, so the cutoff lands on a local
     * midnight rather than exactly 90×24 hours ago.
     */
    private const val RETENSI_HARI = 90L

    /**
     * Lock shared by buka, simpan, aksi and potretTerakhir, so the single JDBC connection and
     * terakhirBersih are never used by two threads at once; selisih reaches it through
     * potretTerakhir.
     */
    private val kunci = Any()
    /**
     * Stays null until buka finishes its whole schema setup; every reader and writer treats null
     * as "store not available".
     */
    private var koneksi: Connection? = null
    /**
     * Held in memory only, so the first successful simpan after a restart runs the cleanup again.
     */
    private var terakhirBersih: LocalDate? = null

    /**
     * A repeat call after success returns at once; a failure is only logged and leaves koneksi
     * null, so a later call tries again.
     */
    fun buka(berkas: File) {
        synchronized(kunci) {
            if (koneksi != null) return
            try {
                // Loads the SQLite JDBC driver so that DriverManager can resolve the jdbc:sqlite
                // URL.
                Class.forName("org.sqlite.JDBC")
                // The result of mkdirs is ignored; if the directory cannot be made, the error
                // shows up as a connection failure and is caught below.
                berkas.parentFile?.mkdirs()
                val c = DriverManager.getConnection("jdbc:sqlite:${berkas.absolutePath}")
                c.createStatement().use { st ->
                    st.execute("PRAGMA journal_mode=WAL")
                    // With WAL journaling, NORMAL sync keeps the file consistent after a crash but
                    // may lose the most recent commits on power loss.
                    st.execute("PRAGMA synchronous=NORMAL")
                    // Makes SQLite wait up to 5000 ms for a lock held elsewhere instead of failing
                    // at once.
                    st.execute("PRAGMA busy_timeout=5000")
                    // id is the primary key, so the INSERT OR IGNORE in simpan skips entries
                    // already stored; jam_device is the device clock and jam_terima the server
                    // receive time, both in epoch ms.
                    st.execute(
                        """
                        CREATE TABLE IF NOT EXISTS aksi (
                            id TEXT PRIMARY KEY,
                            email TEXT NOT NULL,
                            device TEXT,
                            terminal TEXT,
                            user TEXT,
                            jam_device INTEGER NOT NULL,
                            zona TEXT,
                            jam_terima INTEGER NOT NULL,
                            jenis TEXT,
                            aksi TEXT,
                            entity TEXT,
                            kunci TEXT,
                            n INTEGER,
                            sebelum TEXT,
                            sesudah TEXT,
                            ket TEXT,
                            app_version TEXT,
                            mode TEXT
                        )
                        """.trimIndent()
                    )
                    // Serves the email plus jam_terima range filter used by aksi; the second index
                    // adds device for the device filter.
                    st.execute("CREATE INDEX IF NOT EXISTS idx_aksi_email_jam ON aksi(email, jam_terima)")
                    st.execute("CREATE INDEX IF NOT EXISTS idx_aksi_device ON aksi(email, device, jam_terima)")
                    // Holds one row per entry per table; id is "<entry id>|<table>", so re-sending
                    // an entry does not duplicate its snapshot rows.
                    st.execute(
                        """
                        CREATE TABLE IF NOT EXISTS potret (
                            id TEXT PRIMARY KEY,
                            email TEXT NOT NULL,
                            device TEXT,
                            jam_device INTEGER,
                            jam_terima INTEGER NOT NULL,
                            tabel TEXT NOT NULL,
                            aktif INTEGER,
                            tomb INTEGER,
                            rv INTEGER,
                            pending INTEGER,
                            nilai INTEGER
                        )
                        """.trimIndent()
                    )
                    // Same email plus receive-time pattern as aksi, used by the window filter in
                    // potretTerakhir.
                    st.execute("CREATE INDEX IF NOT EXISTS idx_potret_email_jam ON potret(email, jam_terima)")
                    st.execute("CREATE INDEX IF NOT EXISTS idx_potret_tabel ON potret(email, tabel, jam_terima)")
                    // Migrasi berkas lama: kolom hasil perhitungan potret.
                    runCatching { st.execute("ALTER TABLE potret ADD COLUMN nilai INTEGER") }
                }
                // Assigned only after every schema statement has succeeded, so callers never see a
                // half-initialised store.
                koneksi = c
                println("[AksiLogStore] siap: ${berkas.absolutePath}")
            } catch (e: Exception) {
                println("[AksiLogStore] gagal membuka ${berkas.absolutePath}: ${e.message}")
            }
        }
    }

    /**
     * Simpan batch riwayat. Mengembalikan jumlah baris aksi baru (yang id-nya
     * belum ada). Retensi dibereskan sekali sehari di sini.
     */
    fun simpan(email: String, baris: List<AksiEntry>, jamTerima: Long = System.currentTimeMillis()): Int {
        // An empty batch returns 0 without taking the lock or touching the connection.
        if (baris.isEmpty()) return 0
        synchronized(kunci) {
            val c = koneksi ?: return 0
            return try {
                // Both inserts and the commit form one transaction; any exception rolls back the
                // whole batch, so aksi and potret never keep part of it.
                c.autoCommit = false
                // Rows whose id already exists are skipped; for example, a batch of 5 with 2 known
                // ids leaves baru = 3.
                val sql = "INSERT OR IGNORE INTO aksi (id, email, device, terminal, user, jam_device, zona, " +
                    "jam_terima, jenis, aksi, entity, kunci, n, sebelum, sesudah, ket, app_version, mode) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                var baru = 0
                c.prepareStatement(sql).use { ps ->
                    for (e in baris) {
                        ps.setString(1, e.id)
                        ps.setString(2, email)
                        ps.setString(3, e.perangkat)
                        ps.setString(4, e.terminal)
                        ps.setString(5, e.user)
                        ps.setLong(6, e.waktu)
                        ps.setString(7, e.zona)
                        // Every row in the batch gets the same jamTerima, which drives queries and
                        // retention; the device clock e.waktu is stored separately.
                        ps.setLong(8, jamTerima)
                        ps.setString(9, e.jenis)
                        ps.setString(10, e.aksi)
                        ps.setString(11, e.entity)
                        ps.setString(12, e.kunci)
                        ps.setInt(13, e.n)
                        ps.setString(14, e.sebelum)
                        ps.setString(15, e.sesudah)
                        ps.setString(16, e.ket)
                        ps.setString(17, e.appVersion)
                        ps.setString(18, e.mode)
                        ps.addBatch()
                    }
                    // Skipped duplicates report an update count of 0, so only rows that were
                    // actually inserted are counted.
                    for (hasil in ps.executeBatch()) if (hasil > 0) baru++
                }
                // Potret laporan: simpan per tabel tiap perangkat (INSERT OR IGNORE).
                if (baris.any { it.potret.isNotEmpty() }) {
                    c.prepareStatement(
                        "INSERT OR IGNORE INTO potret (id, email, device, jam_device, jam_terima, tabel, " +
                            "aktif, tomb, rv, pending, nilai) VALUES (?,?,?,?,?,?,?,?,?,?,?)"
                    ).use { ps ->
                        for (e in baris) {
                            for ((tabel, angka) in e.potret) {
                                // Entry "a1" carrying tables "x" and "y" produces ids "a1|x" and
                                // "a1|y".
                                ps.setString(1, "${e.id}|$tabel")
                                ps.setString(2, email)
                                ps.setString(3, e.perangkat)
                                // The device time is kept as the first tie-breaker when
                                // potretTerakhir finds several snapshots with the same receive
                                // time.
                                ps.setLong(4, e.waktu)
                                ps.setLong(5, jamTerima)
                                ps.setString(6, tabel)
                                ps.setLong(7, angka.aktif)
                                ps.setLong(8, angka.tomb)
                                ps.setLong(9, angka.rv)
                                ps.setLong(10, angka.pending)
                                ps.setLong(11, angka.nilai)
                                ps.addBatch()
                            }
                        }
                        // Snapshot insert counts are discarded; the return value counts only new
                        // aksi rows.
                        ps.executeBatch()
                    }
                }
                c.commit()
                // Runs after the commit, so a cleanup failure cannot undo the saved batch. Its
                // deletes run while autoCommit is still false, and the finally block commits them
                // when it sets autoCommit back to true.
                bersihkanSekaliSehari(c)
                baru
            } catch (e: Exception) {
                // Wrapped so that a failing rollback does not replace the logged error, and the
                // caller still gets 0.
                runCatching { c.rollback() }
                println("[AksiLogStore] gagal menyimpan log $email: ${e.message}")
                0
            } finally {
                // Returns the shared connection to auto-commit for the next caller, whatever path
                // this call took.
                runCatching { c.autoCommit = true }
            }
        }
    }

    /**
     * Called only from simpan while kunci is held, which serialises reads and writes of
     * terakhirBersih.
     */
    private fun bersihkanSekaliSehari(c: Connection) {
        val hariIni = LocalDate.now()
        // The date is recorded before deleting, so a failed cleanup is not retried until the next
        // day.
        if (hariIni == terakhirBersih) return
        terakhirBersih = hariIni
        try {
            // The cutoff is local midnight 90 days before today, so a row received at 23:00 on day
            // D is removed by the first upload on day D+91.
            val ambang = hariIni.minusDays(RETENSI_HARI).atStartOfDay(ZoneId.systemDefault())
                .toInstant().toEpochMilli()
            c.createStatement().use { st ->
                val hapusAksi = st.executeUpdate("DELETE FROM aksi WHERE jam_terima < $ambang")
                val hapusPotret = st.executeUpdate("DELETE FROM potret WHERE jam_terima < $ambang")
                if (hapusAksi + hapusPotret > 0) {
                    println("[AksiLogStore] retensi: $hapusAksi aksi + $hapusPotret potret dibuang (> 90 hari)")
                }
            }
        } catch (e: Exception) {
            println("[AksiLogStore] retensi gagal: ${e.message}")
        }
    }

    // ============================= QUERY ====================================

    /**
     * Cari riwayat pada jendela waktu INGESTI (jam_terima, epoch-ms), urut
     * terbaru dulu. Filter opsional: device, jenis, entity. [batas] membatasi
     * jumlah baris hasil (1..1000) agar respons tetap ringan.
     */
    fun aksi(
        email: String,
        dari: Long,
        sampai: Long,
        device: String? = null,
        jenis: String? = null,
        entity: String? = null,
        batas: Int = 200,
    ): List<BarisAksi> = synchronized(kunci) {
        // If the store never opened, the result is empty, the same as a window with no matches.
        val c = koneksi ?: return emptyList()
        val sql = StringBuilder(
            "SELECT id, email, device, terminal, user, jam_device, zona, jam_terima, jenis, aksi, " +
            "entity, kunci, n, sebelum, sesudah, ket, app_version, mode FROM aksi " +
            "WHERE email = ? AND jam_terima BETWEEN ? AND ?"
        )
        // A null or blank filter is dropped rather than matching rows where that column is empty.
        if (!device.isNullOrBlank()) sql.append(" AND device = ?")
        if (!jenis.isNullOrBlank()) sql.append(" AND jenis = ?")
        if (!entity.isNullOrBlank()) sql.append(" AND entity = ?")
        sql.append(" ORDER BY jam_terima DESC LIMIT ?")
        try {
            c.prepareStatement(sql.toString()).use { ps ->
                var i = 1
                ps.setString(i++, email)
                ps.setLong(i++, dari)
                ps.setLong(i++, sampai)
                if (!device.isNullOrBlank()) ps.setString(i++, device)
                if (!jenis.isNullOrBlank()) ps.setString(i++, jenis)
                if (!entity.isNullOrBlank()) ps.setString(i++, entity)
                // Clamped so that 0 or a negative limit returns 1 row and 5000 returns 1000.
                ps.setInt(i, batas.coerceIn(1, 1000))
                ps.executeQuery().use { rs ->
                    val hasil = mutableListOf<BarisAksi>()
                    while (rs.next()) {
                        // NULL text columns become "", and the JDBC numeric getters return 0 for
                        // NULL.
                        hasil += BarisAksi(
                            id = rs.getString(1) ?: "",
                            email = rs.getString(2) ?: "",
                            device = rs.getString(3) ?: "",
                            terminal = rs.getString(4) ?: "",
                            user = rs.getString(5) ?: "",
                            jamDevice = rs.getLong(6),
                            zona = rs.getString(7) ?: "",
                            jamTerima = rs.getLong(8),
                            jenis = rs.getString(9) ?: "",
                            aksi = rs.getString(10) ?: "",
                            entity = rs.getString(11) ?: "",
                            kunci = rs.getString(12) ?: "",
                            n = rs.getInt(13),
                            sebelum = rs.getString(14) ?: "",
                            sesudah = rs.getString(15) ?: "",
                            ket = rs.getString(16) ?: "",
                            appVersion = rs.getString(17) ?: "",
                            mode = rs.getString(18) ?: "",
                        )
                    }
                    hasil
                }
            }
        } catch (e: Exception) {
            println("[AksiLogStore] gagal membaca aksi $email: ${e.message}")
            // Read errors are logged and look like an empty result to the caller.
            emptyList()
        }
    }

    /**
     * Returns one row per (tabel, device) pair in the window. A whole batch shares one jam_terima,
     * so ties fall to jam_device and then to the highest rowid, which is the most recently
     * inserted row. COALESCE reads rows without a nilai value as 0.
     */
    fun potretTerakhir(email: String, dari: Long, sampai: Long): List<BarisPotret> = synchronized(kunci) {
        val c = koneksi ?: return emptyList()
        // Titik TERBARU per perangkat per tabel di dalam jendela.
        val sql = """
            SELECT email, device, jam_terima, tabel, aktif, tomb, rv, pending, COALESCE(nilai, 0) FROM (
                SELECT *, ROW_NUMBER() OVER (PARTITION BY tabel, device ORDER BY jam_terima DESC, jam_device DESC, rowid DESC) AS rn
                FROM potret WHERE email = ? AND jam_terima BETWEEN ? AND ?
            ) WHERE rn = 1 ORDER BY tabel, device
        """.trimIndent()
        try {
            c.prepareStatement(sql).use { ps ->
                ps.setString(1, email)
                ps.setLong(2, dari)
                ps.setLong(3, sampai)
                ps.executeQuery().use { rs ->
                    val hasil = mutableListOf<BarisPotret>()
                    while (rs.next()) {
                        hasil += BarisPotret(
                            email = rs.getString(1) ?: "",
                            device = rs.getString(2) ?: "",
                            jamTerima = rs.getLong(3),
                            tabel = rs.getString(4) ?: "",
                            aktif = rs.getLong(5),
                            tomb = rs.getLong(6),
                            rv = rs.getLong(7),
                            pending = rs.getLong(8),
                            nilai = rs.getLong(9),
                        )
                    }
                    hasil
                }
            }
        } catch (e: Exception) {
            println("[AksiLogStore] gagal membaca potret $email: ${e.message}")
            emptyList()
        }
    }

    /**
     * Laporan utama: potret terakhir per tabel per perangkat pada jendela
     * waktu, ditandai tabel yang angkanya SELISIH antar perangkat (beda
     * jumlah aktif/pending/nilai).
     */
    fun selisih(email: String, dari: Long, sampai: Long): List<SelisihTabel> {
        // groupBy keeps first-seen order, which is the tabel order from the query.
        val baris = potretTerakhir(email, dari, sampai).groupBy { it.tabel }
        // A table counts as differing when aktif, pending or nilai has more than one distinct
        // value across devices; tomb and rv are carried but not compared. For example, A(aktif 10,
        // pending 0) and B(aktif 10, pending 2) gives beda true. The final stable sort puts
        // differing tables first and keeps table order within each group.
        return baris.map { (tabel, daftar) ->
            val beda = daftar.map { it.aktif }.distinct().size > 1 ||
                daftar.map { it.pending }.distinct().size > 1 ||
                daftar.map { it.nilai }.distinct().size > 1
            SelisihTabel(
                tabel = tabel,
                beda = beda && daftar.size > 1, // selisih baru relevan bila ada ≥2 perangkat
                perangkat = daftar.map {
                    // Each device's counts are paired with the receive time of its chosen
                    // snapshot.
                    SelisihDevice(it.device, it.aktif, it.tomb, it.rv, it.pending, it.nilai, it.jamTerima)
                },
            )
        }.sortedBy { !it.beda }
    }

}
