/*
 * Checks and rebuilds the Stock rows of one item from its source documents. SUMBER_GERAK holds one
 * query per movement source, and gerakDariDokumen sums their results per location into
 * GerakLokasi, whose stok() gives the expected balance. scanStockIssues compares that balance with
 * the stored rows, and tulisUlangDariDokumen rewrites the rows. The public recalculate, repair and
 * batch-adjust functions run inside an immediate write transaction and return totals before and
 * after.
 */
package snr.keikopos.db.dao

import androidx.room.Transactor
import androidx.room.immediateTransaction
import androidx.room.useReaderConnection
import androidx.room.useWriterConnection
import kotlin.math.abs
import kotlinx.serialization.Serializable
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.StockEntity

/**
 * Absolute gap below which two quantities count as equal, so floating-point residue neither raises
 * issues nor triggers writes.
 */
private const val TOLERANSI = 0.0001

/** Hasil satu tindakan stok atas satu barang: tindakan, keterangan, total stok sebelum dan sesudah. */
@Serializable
data class StockRepairResult(
    val kodeBarang: String,
    val action: String,
    val message: String,
    val stokSebelum: Double?,
    val stokSesudah: Double?,
)

/** Hasil periksa stok satu barang: daftar masalah (kosong = sehat). */
@Serializable
data class StockScanResult(
    val kodeBarang: String,
    val issues: List<String>,
    val stokTercatat: Double,
    val stokDokumen: Double,
)

/** Jumlah gerak satu lokasi menurut dokumen aktif. */
private data class GerakLokasi(
    var beli: Double = 0.0, var jual: Double = 0.0, var returBeli: Double = 0.0, var returJual: Double = 0.0,
    var opname: Double = 0.0, var transfer: Double = 0.0, var pecah: Double = 0.0, var produksi: Double = 0.0,
    var pakai: Double = 0.0,
) {
    /**
     * Uses the same signs as StockEntity.gerak: beli, returJual and produksi add; jual, returBeli
     * and pakai subtract; opname, transfer and pecah are already signed. For example, awal 10,
     * beli 5, jual 3 and opname -1 give 11.
     */
    fun stok(awal: Double) = awal + beli - jual - returBeli + returJual + opname + transfer + pecah + produksi - pakai
}

/**
 * %s is the column name. A null or blank location becomes TK, the same rule lokasiStok applies in
 * the triggers, so document locations match Stock locations.
 */
private const val LOK = "COALESCE(NULLIF(TRIM(d.%s), ''), 'TK')"

/** Kueri (lokasi, jumlah) per sumber gerak; baris dan kepala dokumen yang terhapus tidak dihitung. */
private val SUMBER_GERAK: List<Pair<String, (GerakLokasi, Double) -> Unit>> = listOf(
    "SELECT ${LOK.format("lokasi")}, SUM(d.qty) FROM BeliDetail d LEFT JOIN BeliHead h ON h.noTrx = d.noTrx " +
        "WHERE d.kodeBarang = ? AND d.isDeleted = 0 AND COALESCE(h.isDeleted, 0) = 0 GROUP BY 1" to { g, q -> g.beli += q },
    "SELECT ${LOK.format("lokasi")}, SUM(d.qty) FROM JualDetail d LEFT JOIN JualHead h ON h.noTrx = d.noTrx " +
        "WHERE d.kodeBarang = ? AND d.isDeleted = 0 AND COALESCE(h.isDeleted, 0) = 0 GROUP BY 1" to { g, q -> g.jual += q },
    "SELECT ${LOK.format("lokasi")}, SUM(d.qty) FROM ReturBeliDetail d LEFT JOIN ReturBeliHead h ON h.noTrx = d.noTrx " +
        "WHERE d.kodeBarang = ? AND d.isDeleted = 0 AND COALESCE(h.isDeleted, 0) = 0 GROUP BY 1" to { g, q -> g.returBeli += q },
    "SELECT ${LOK.format("lokasi")}, SUM(d.qty) FROM ReturJualDetail d LEFT JOIN ReturJualHead h ON h.noTrx = d.noTrx " +
        "WHERE d.kodeBarang = ? AND d.isDeleted = 0 AND COALESCE(h.isDeleted, 0) = 0 GROUP BY 1" to { g, q -> g.returJual += q },
    "SELECT ${LOK.format("lokasi")}, SUM(COALESCE(d.selisih, COALESCE(d.sekarang, 0) - COALESCE(d.sebelum, 0))) " +
        "FROM StockOpname d WHERE d.kodeBarang = ? AND d.isDeleted = 0 AND d.isDraft = 0 GROUP BY 1" to { g, q -> g.opname += q },
    "SELECT ${LOK.format("lokasiTujuan")}, SUM(d.qty) FROM TransferStockDetail d LEFT JOIN TransferStockHead h " +
        "ON h.noTrx = d.idTransfer WHERE d.kodeBarang = ? AND d.isDeleted = 0 AND COALESCE(h.isDeleted, 0) = 0 GROUP BY 1" to
        { g, q -> g.transfer += q },
    "SELECT ${LOK.format("lokasiAsal")}, SUM(d.qty) FROM TransferStockDetail d LEFT JOIN TransferStockHead h " +
        "ON h.noTrx = d.idTransfer WHERE d.kodeBarang = ? AND d.isDeleted = 0 AND COALESCE(h.isDeleted, 0) = 0 GROUP BY 1" to
        { g, q -> g.transfer -= q },
    "SELECT ${LOK.format("lokasi")}, SUM(CASE WHEN UPPER(d.jenis) = 'SUMBER' THEN -d.qty ELSE d.qty END) " +
        "FROM PecahStockDetail d LEFT JOIN PecahStockHead h ON h.noTrx = d.noTrx " +
        "WHERE d.kodeBarang = ? AND d.isDeleted = 0 AND COALESCE(h.isDeleted, 0) = 0 GROUP BY 1" to { g, q -> g.pecah += q },
    "SELECT ${LOK.format("lokasi")}, SUM(d.qty) FROM StockUseDetail d LEFT JOIN StockUseHead h ON h.noTrx = d.noTrx " +
        "WHERE d.kodeBarang = ? AND d.isDeleted = 0 AND COALESCE(h.isDeleted, 0) = 0 GROUP BY 1" to { g, q -> g.pakai += q },
    "SELECT ${LOK.format("kodeLokasi")}, SUM(d.qty) FROM ProductionMaterialUse d " +
        "WHERE d.kodeBahan = ? AND d.isDeleted = 0 GROUP BY 1" to { g, q -> g.pakai += q },
    "SELECT ${LOK.format("kodeLokasi")}, SUM(d.qty) FROM ProductionResult d " +
        "WHERE d.kodeProduk = ? AND d.isDeleted = 0 GROUP BY 1" to { g, q -> g.produksi += q },
)

/** Gerak stok [kode] per lokasi menurut semua dokumen aktif. */
private suspend fun Transactor.gerakDariDokumen(kode: String): Map<String, GerakLokasi> {
    val hasil = mutableMapOf<String, GerakLokasi>()
    // Each query binds kode as its only parameter and returns (location, sum) rows. The paired
    // lambda adds the sum into one field, so the two transfer queries feed the transfer field with
    // opposite signs.
    for ((sql, tambah) in SUMBER_GERAK) {
        usePrepared(sql) { st ->
            st.bindText(1, kode)
            // Every source adds into the same GerakLokasi for a location, created on first sight
            // of that location.
            while (st.step()) tambah(hasil.getOrPut(st.getText(0)) { GerakLokasi() }, st.getDouble(1))
        }
    }
    return hasil
}

/**
 * True when the two quantities differ by more than TOLERANSI.
 */
private fun beda(a: Double, b: Double) = abs(a - b) > TOLERANSI

/**
 * A valid hpp is a finite, non-negative number.
 */
private fun hppRusak(hpp: Double) = hpp.isNaN() || hpp.isInfinite() || hpp < 0.0

/**
 * Periksa stok barang [kode]: baris ganda di satu lokasi, stok yang tidak sama dengan hitungan
 * dokumen (awal + gerak), nilai stok (stokVal) yang tidak sama dengan stok × hpp, dan hpp tidak sah.
 */
suspend fun scanStockIssues(kode: String, db: KeikoDatabase): StockScanResult = db.useReaderConnection { conn ->
    val baris = db.stockDao().selectByKode(kode)
    val gerak = conn.gerakDariDokumen(kode)
    val issues = mutableListOf<String>()
    // Each location with more than one active Stock row is reported once.
    baris.groupBy { it.lokasi }.filterValues { it.size > 1 }.keys.forEach { issues += "DUPLIKAT_LOKASI $it" }
    val perLokasi = baris.groupBy { it.lokasi }
    var dokumen = 0.0
    // Locations are those with Stock rows plus those that appear only in documents. For the latter
    // the recorded stock is zero, so any document movement there is reported.
    for (lok in perLokasi.keys + gerak.keys.filter { it !in perLokasi }) {
        val rows = perLokasi[lok].orEmpty()
        val tercatat = rows.sumOf { it.stok }
        // Expected stock starts from the summed awal of every row at the location, so duplicates
        // get one combined check.
        val hitung = (gerak[lok] ?: GerakLokasi()).stok(rows.sumOf { it.awal })
        dokumen += hitung
        if (beda(tercatat, hitung)) issues += "SELISIH_DOKUMEN $lok: tercatat $tercatat, dokumen $hitung"
    }
    // stokVal must equal stok × hpp within TOLERANSI; for example, stok 4 and hpp 2500 need
    // stokVal 10000.
    baris.filter { beda(it.stokVal, it.stok * it.hpp) }.forEach { issues += "NILAI_STOK ${it.lokasi}" }
    baris.filter { hppRusak(it.hpp) }.forEach { issues += "HPP_TIDAK_SAH ${it.lokasi}" }
    // stokDokumen is the sum of the expected stock over every location checked above.
    StockScanResult(kode, issues, baris.sumOf { it.stok }, dokumen)
}

/**
 * Tulis ulang baris stok [kode] dari dokumen: per lokasi (yang punya baris stok atau gerak dokumen)
 * satu baris kanonik (id kode + lokasi bila ada) memegang awal semua barisnya dan kolom gerak dari
 * dokumen; baris ganda ditandai terhapus. Dengan [perbaikiHpp], hpp tidak sah diganti lastHpp (atau 0).
 * Hasil: total stok sebelum, sesudah, dan jumlah baris yang ditulis.
 */
private suspend fun Transactor.tulisUlangDariDokumen(db: KeikoDatabase, kode: String, perbaikiHpp: Boolean): Triple<Double, Double, Int> {
    val dao = db.stockDao()
    val baris = dao.selectByKode(kode)
    val gerak = gerakDariDokumen(kode)
    val perLokasi = baris.groupBy { it.lokasi }
    // Any existing row serves as the template for name, unit, hpp and similar fields when a
    // location exists only in documents.
    val contoh = baris.firstOrNull()
    var sesudah = 0.0
    var ditulis = 0
    // distinct() keeps each location once when it has both Stock rows and document movement.
    for (lok in (perLokasi.keys + gerak.keys).distinct()) {
        val rows = perLokasi[lok].orEmpty()
        // Prefers the row whose id is kode + lokasi, then the first row. A fresh row is built only
        // for a location that exists only in documents.
        val utama = rows.firstOrNull { it.id == kode + lok } ?: rows.firstOrNull()
            ?: StockEntity(
                id = kode + lok, kode = kode, lokasi = lok, nama = contoh?.nama, jenis = contoh?.jenis,
                satuan = contoh?.satuan, hpp = contoh?.hpp ?: 0.0, lastHpp = contoh?.lastHpp, tipeProduk = contoh?.tipeProduk,
            )
        // The other rows at this location are soft-deleted and marked unsynced with a new
        // rowVersion. Their awal is not lost, because it is summed into the kept row below.
        rows.filter { it.id != utama.id }.forEach {
            dao.upsert(it.copy(isDeleted = 1, isSynced = 0, rowVersion = versiBerikut(it.rowVersion)))
            ditulis++
        }
        val g = gerak[lok] ?: GerakLokasi()
        // awal comes from every row at the location, including those just tombstoned, so merging
        // duplicates keeps all opening stock.
        val awal = rows.sumOf { it.awal }
        // With perbaikiHpp, an invalid hpp is replaced by lastHpp only when lastHpp is itself
        // valid, and by 0 otherwise. Without it, hpp is kept as it is.
        val hpp = if (perbaikiHpp && hppRusak(utama.hpp)) utama.lastHpp?.takeUnless { hppRusak(it) } ?: 0.0 else utama.hpp
        val stok = g.stok(awal)
        val baru = utama.copy(
            awal = awal, beli = g.beli, jual = g.jual, returBeli = g.returBeli, returJual = g.returJual,
            opname = g.opname, transfer = g.transfer, pecah = g.pecah, produksi = g.produksi, pakai = g.pakai,
            hpp = hpp, stok = stok, stokVal = stok * hpp,
        )
        // sesudah counts every location, whether written or not, so it is the full total after the
        // rewrite.
        sesudah += stok
        // A stored row that already equals the rebuilt one is not written, which lets recalculate
        // report NO_ACTION. A freshly built row is never in rows, so it is always written.
        if (baru == utama && utama in rows) continue
        val versi = versiBerikut(utama.rowVersion)
        // rowVersion and tanggalUpdate both take the same new value from versiBerikut.
        dao.upsert(baru.copy(isSynced = 0, rowVersion = versi, tanggalUpdate = versi))
        ditulis++
    }
    // sebelum is the total of the active rows read at the start.
    return Triple(baris.sumOf { it.stok }, sesudah, ditulis)
}

/**
 * Hitung ulang stok barang [kode] di semua lokasi dari dokumen aktif: stok = awal + beli − jual −
 * retur beli + retur jual + selisih opname + transfer + pecah + hasil produksi − pemakaian (termasuk
 * bahan produksi). Kolom gerak ikut ditulis; baris ganda satu lokasi digabung.
 */
suspend fun recalculateStockForBarang(kode: String, db: KeikoDatabase): StockRepairResult =
    db.useWriterConnection { tx ->
        tx.immediateTransaction {
            // ditulis counts both tombstoned duplicates and rewritten rows. Zero means every row
            // already matched the documents.
            val (sebelum, sesudah, ditulis) = tx.tulisUlangDariDokumen(db, kode, perbaikiHpp = false)
            if (ditulis == 0) StockRepairResult(kode, "NO_ACTION", "Stok sudah sesuai dokumen", sebelum, sesudah)
            else StockRepairResult(kode, "RECALCULATED", "$ditulis baris stok dihitung ulang dari dokumen", sebelum, sesudah)
        }
    }

/**
 * Perbaiki stok barang [kode] bila [scanStockIssues] menemukan masalah: baris ganda digabung, hpp
 * tidak sah diganti, stok dan nilainya ditulis ulang dari dokumen. Tanpa masalah: NO_ACTION.
 */
suspend fun repairStockForBarang(kode: String, db: KeikoDatabase): StockRepairResult =
    db.useWriterConnection { tx ->
        tx.immediateTransaction {
            // Stock rows are rewritten only when the scan reports at least one issue, and the
            // issues are listed in the result message.
            val scan = scanStockIssues(kode, db)
            if (scan.issues.isEmpty()) {
                StockRepairResult(kode, "NO_ACTION", "Tidak ada masalah stok", scan.stokTercatat, scan.stokTercatat)
            } else {
                // Unlike recalculate, this path also replaces an invalid hpp.
                val (sebelum, sesudah, _) = tx.tulisUlangDariDokumen(db, kode, perbaikiHpp = true)
                StockRepairResult(kode, "REPAIRED", "Diperbaiki: " + scan.issues.joinToString("; "), sebelum, sesudah)
            }
        }
    }

/**
 * Samakan jumlah stok batch aktif barang [kodeBarang] di tiap lokasi dengan stok lokasinya (tabel
 * Stock). Kelebihan stok masuk ke batch yang kedaluwarsa paling akhir; kekurangan diambil dari batch
 * yang kedaluwarsa paling dulu (FEFO), tanpa membuat stok batch negatif. Lokasi tanpa batch dilewati.
 */
suspend fun adjustDetailsToGlobal(kodeBarang: String, db: KeikoDatabase): StockRepairResult =
    db.useWriterConnection { tx ->
        tx.immediateTransaction {
            val batchDao = db.batchStockDao()
            // Only active batches of this item are used, and locations come from them, so a Stock
            // location without batches is not touched.
            val batch = batchDao.selectByKodeList(listOf(kodeBarang)).filter { it.isDeleted == 0 }
            val sebelum = batch.sumOf { it.stok }
            var diubah = 0
            for ((lok, rows) in batch.groupBy { it.lokasi }) {
                // A positive selisih means the Stock row holds more than the batches; for example,
                // stock 10 against batches of 4 and 3 gives +3. A missing Stock row counts as 0.
                var selisih = (db.stockDao().selectByKodeDanLokasi(kodeBarang, lok)?.stok ?: 0.0) - rows.sumOf { it.stok }
                if (!beda(selisih, 0.0)) continue
                // Sorted by tglExpired ascending with null dates last, so the last element is the
                // latest expiry or an undated batch.
                val urut = rows.sortedWith(compareBy(nullsLast<String>()) { it.tglExpired })
                if (selisih > 0) {
                    // The whole surplus goes onto that single batch.
                    val b = urut.last()
                    batchDao.upsert(b.copy(stok = b.stok + selisih, isSynced = 0, rowVersion = versiBerikut(b.rowVersion)))
                    diubah++
                } else {
                    for (b in urut) {
                        // Stops once the gap is closed and skips empty or negative batches, so no
                        // batch drops below zero. For example, needing 5 from batches of 2 and 4
                        // takes 2, then 3. If the batches hold less than the gap, the rest of the
                        // shortage remains.
                        if (selisih >= 0 || b.stok <= 0) continue
                        val ambil = minOf(b.stok, -selisih)
                        batchDao.upsert(b.copy(stok = b.stok - ambil, isSynced = 0, rowVersion = versiBerikut(b.rowVersion)))
                        selisih += ambil
                        diubah++
                    }
                }
            }
            // Totals are read again from the DAO after the writes.
            val sesudah = batchDao.selectByKodeList(listOf(kodeBarang)).filter { it.isDeleted == 0 }.sumOf { it.stok }
            if (diubah == 0) StockRepairResult(kodeBarang, "NO_ACTION", "Stok batch sudah sama dengan stok lokasi", sebelum, sesudah)
            else StockRepairResult(kodeBarang, "ADJUSTED", "$diubah baris batch disamakan dengan stok lokasi", sebelum, sesudah)
        }
    }
