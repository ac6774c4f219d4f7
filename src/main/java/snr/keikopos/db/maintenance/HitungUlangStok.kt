/*
 * Rebuilds the movement columns and stock of every active Stock row from the StokLedger ledger,
 * either as a preview or written back. hitung loads Stock rows keyed by kode|lokasi and folds
 * ledger sums per key and kind into KomponenStok. It uses SQL_JANGKAR to find the latest
 * item-level opname per key and sums ledger movement after that opname's date. From these it
 * derives the new stock and awal and counts the changes. When applying, it updates the rows that
 * need it through one prepared statement, inside the caller's write transaction, all stamped with
 * one epoch version.
 */
package snr.keikopos.db.maintenance

import androidx.room.PooledConnection
import androidx.room.useReaderConnection
import kotlin.math.abs
import snr.keikopos.db.KeikoDatabase

/** Opname tingkat barang (tanpa varian, unit, batch) terakhir per kode dan lokasi: jangkar hitung ulang. */
private const val SQL_JANGKAR =
    "WITH a AS (SELECT kode, lokasi, tanggal, sekarang, noTrx FROM (SELECT kodeBarang AS kode, " +
        "COALESCE(NULLIF(TRIM(lokasi), ''), 'TK') AS lokasi, IFNULL(tanggal, '') AS tanggal, sekarang, noTrx, " +
        "ROW_NUMBER() OVER (PARTITION BY kodeBarang, COALESCE(NULLIF(TRIM(lokasi), ''), 'TK') " +
        "ORDER BY tanggal DESC, rowVersion DESC, id DESC) AS n FROM StockOpname WHERE isDeleted = 0 AND isDraft = 0 " +
        "AND sekarang IS NOT NULL AND IFNULL(varianId, '') = '' AND IFNULL(unitId, '') = '' AND IFNULL(noBatch, '') = '') WHERE n = 1) "

/**
 * Hitung ulang stok dari dokumen. Tiap baris Stock aktif: bila barang di lokasi itu punya opname
 * tingkat barang, stok = stok fisik opname terakhir + gerak dokumen sesudah tanggal opname itu
 * (berjangkar opname) dan awal disetel agar awal + semua gerak = stok; tanpa opname, stok = awal +
 * semua gerak. Kolom gerak ikut diisi dari dokumen. Lokasi dengan baris Stock ganda dilewati.
 */
object HitungUlangStok {
    /**
     * jangkar names the anchoring opname's number and date, or "awal" when there is none.
     */
    data class ContohPerubahan(
        val kode: String, val lokasi: String, val jangkar: String,
        val stokLama: Double, val stokBaru: Double, val awalLama: Double, val awalBaru: Double,
    )

    /**
     * hidup counts every active Stock row, duplicates included. berubah, stokNaik and stokTurun
     * count stock changes beyond TOLERANSI_STOK, and stokTetap counts the remaining non-duplicated
     * rows.
     */
    data class Ringkasan(
        val terapkan: Boolean,
        val hidup: Int,
        val berubah: Int,
        val berjangkarOpname: Int,
        val stokTetap: Int,
        val negatifHasilHitung: Int,
        val stokNaik: Int,
        val stokTurun: Int,
        /** Waktu hitung (ms); versi dasar baris yang ditulis. */
        val epoch: Long,
        val pesan: String,
        val contohPerubahan: List<ContohPerubahan>,
    )

    /**
     * Latest item-level opname for a key: its date string, counted stock and document number.
     */
    private class Jangkar(val tanggal: String, val sekarang: Double, val noTrx: String)

    /**
     * Row to write: the new movement columns and the new stock for Stock row id.
     */
    private class Hasil(val id: String, val kolom: KomponenStok, val stok: Double)

    /** Hitung (dan bila [applyPerubahan], tulis dalam satu transaksi) stok semua baris aktif dari dokumen. */
    suspend fun hitungUlangStokDariDokumen(db: KeikoDatabase, applyPerubahan: Boolean): Ringkasan =
        if (applyPerubahan) db.transaksiTulis { hitung(db, it, true) } else db.useReaderConnection { hitung(db, it, false) }

    private suspend fun hitung(db: KeikoDatabase, c: PooledConnection, terapkan: Boolean): Ringkasan {
        // When applying, one versiBlok version serves as rowVersion floor and tanggalUpdate for
        // every written row; a preview only records the current time.
        val epoch = if (terapkan) versiBlok(db, 1) else System.currentTimeMillis()
        val baris = c.daftar(
            "SELECT id, kode, lokasi, awal, beli, jual, returBeli, returJual, opname, transfer, pecah, produksi, pakai, stok " +
                "FROM Stock WHERE isDeleted = 0"
        ) {
            // Each row becomes (id, kode|lokasiBaku(lokasi), columns paired with the current
            // stock).
            Triple(it.getText(0), "${it.getText(1)}|${lokasiBaku(it.getText(2))}", KomponenStok(
                it.getDouble(3), it.getDouble(4), it.getDouble(5), it.getDouble(6), it.getDouble(7), it.getDouble(8),
                it.getDouble(9), it.getDouble(10), it.getDouble(11), it.getDouble(12),
            ) to it.getDouble(13))
        }
        val gerak = HashMap<String, KomponenStok>()
        // Sums per kode, lokasi and jenis are folded into one KomponenStok per key. The ledger
        // lokasi is used as stored, without lokasiBaku.
        c.daftar("SELECT kode, lokasi, jenis, SUM(qty) FROM StokLedger WHERE kode IS NOT NULL GROUP BY kode, lokasi, jenis") {
            "${it.getText(0)}|${it.getText(1)}" to KomponenStok.dariLedger(it.getText(2), it.getDouble(3))
        }.forEach { (k, g) -> gerak[k] = (gerak[k] ?: KomponenStok()) + g }
        // SQL_JANGKAR keeps the first row of each kode/lokasi partition ordered by date, version
        // and id descending, so a tie on date goes to the higher version.
        val jangkar = c.daftar(SQL_JANGKAR + "SELECT kode, lokasi, tanggal, sekarang, noTrx FROM a") {
            "${it.getText(0)}|${it.getText(1)}" to Jangkar(it.getText(2), it.getDouble(3), it.getText(4))
        }.toMap()
        // Only movement strictly after the anchor date counts, compared as strings. Ledger rows
        // dated the same as the opname, or with a null date, are not added.
        val sesudahJangkar = c.daftar(
            SQL_JANGKAR + "SELECT l.kode, l.lokasi, SUM(l.qty) FROM StokLedger l JOIN a ON a.kode = l.kode " +
                "AND a.lokasi = l.lokasi WHERE IFNULL(l.tanggal, '') > a.tanggal GROUP BY l.kode, l.lokasi"
        ) { "${it.getText(0)}|${it.getText(1)}" to it.getDouble(2) }.toMap()

        // Keys with more than one active Stock row are skipped below but still counted in hidup.
        val ganda = baris.groupBy { it.second }.filterValues { it.size > 1 }.keys
        val tulis = mutableListOf<Hasil>()
        val contoh = mutableListOf<ContohPerubahan>()
        var berubah = 0; var berjangkar = 0; var tetap = 0; var negatif = 0; var naik = 0; var turun = 0
        for ((id, kunci, lama) in baris) {
            if (kunci in ganda) continue
            val (kolomLama, stokLama) = lama
            val g = gerak[kunci] ?: KomponenStok()
            val j = jangkar[kunci]
            // With an anchor: the opname counted 10 and later ledger movement sums to −3, so stock
            // is 7. Without one: awal 5 plus a ledger hitungStok of 4 gives 9.
            val stokBaru = if (j != null) j.sekarang + (sesudahJangkar[kunci] ?: 0.0) else kolomLama.awal + g.hitungStok
            // With an anchor, awal is back-solved so that awal + hitungStok equals the new stock:
            // stock 7 and a ledger total of 12 give awal −5. Without one, the old awal is kept and
            // every other column comes from the ledger.
            val kolomBaru = g.copy(awal = if (j != null) stokBaru - g.hitungStok else kolomLama.awal)
            if (j != null) berjangkar++
            if (stokBaru < -TOLERANSI_STOK) negatif++
            val bedaStok = abs(stokBaru - stokLama) > TOLERANSI_STOK
            // A stock change is anything beyond TOLERANSI_STOK. A row is still written when only
            // its columns differ.
            if (bedaStok) {
                berubah++
                if (stokBaru > stokLama) naik++ else turun++
                contoh += ContohPerubahan(
                    kunci.substringBefore('|'), kunci.substringAfter('|'), j?.let { "opname ${it.noTrx} ${it.tanggal}" } ?: "awal",
                    stokLama, stokBaru, kolomLama.awal, kolomBaru.awal,
                )
            } else tetap++
            if (bedaStok || bedaKolom(kolomLama, kolomBaru)) tulis += Hasil(id, kolomBaru, stokBaru)
        }
        if (terapkan) {
            // The statement is reset before each row. rowVersion takes the larger of epoch and
            // current + 1, isSynced is cleared, and stokVal is recomputed from hpp.
            c.usePrepared(
                "UPDATE Stock SET awal = ?, beli = ?, jual = ?, returBeli = ?, returJual = ?, opname = ?, transfer = ?, " +
                    "pecah = ?, produksi = ?, pakai = ?, stok = ?, stokVal = ? * hpp, rowVersion = MAX(?, rowVersion + 1), " +
                    "tanggalUpdate = ?, isSynced = 0 WHERE id = ?"
            ) { st ->
                for (h in tulis) {
                    val k = h.kolom
                    st.reset()
                    // Binding order follows the placeholders: the ten columns, stock twice (stok,
                    // stokVal), epoch twice (rowVersion, tanggalUpdate), then id.
                    st.ikat(arrayOf<Any?>(k.awal, k.beli, k.jual, k.returBeli, k.returJual, k.opname, k.transfer, k.pecah,
                        k.produksi, k.pakai, h.stok, h.stok, epoch, epoch, h.id))
                    st.step()
                }
            }
        }
        // The message reports written rows when applying and pending changes in a preview, plus
        // skipped duplicate keys.
        val pesan = (if (terapkan) "${tulis.size} baris stok ditulis ulang dari dokumen ($berubah stok berubah)"
            else "Pratinjau: $berubah dari ${baris.size} baris stok akan berubah") +
            (if (ganda.isNotEmpty()) "; ${ganda.size} lokasi berbaris ganda dilewati" else "")
        // Samples are sorted by the size of the stock change, largest first, and capped at 20.
        return Ringkasan(
            terapkan, baris.size, berubah, berjangkar, tetap, negatif, naik, turun, epoch, pesan,
            contoh.sortedByDescending { abs(it.stokBaru - it.stokLama) }.take(20),
        )
    }

    /**
     * True when any of the ten movement fields differs by more than TOLERANSI_STOK; stock is
     * compared separately.
     */
    private fun bedaKolom(a: KomponenStok, b: KomponenStok) = listOf(
        a.awal - b.awal, a.beli - b.beli, a.jual - b.jual, a.returBeli - b.returBeli, a.returJual - b.returJual,
        a.opname - b.opname, a.transfer - b.transfer, a.pecah - b.pecah, a.produksi - b.produksi, a.pakai - b.pakai,
    ).any { abs(it) > TOLERANSI_STOK }
}
