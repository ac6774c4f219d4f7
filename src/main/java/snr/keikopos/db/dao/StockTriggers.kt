/*
 * Builds new Stock row states and writes them. versiBerikut produces row versions that always
 * increase, gerak applies movements to the movement columns and the balance, and setStokFisik sets
 * the balance directly. Three writers use these helpers: variant totals, operator opening stock,
 * and Stock rows pushed from devices. Each writer here goes through setStokFisik, so stokVal,
 * rowVersion and tanggalUpdate change together.
 */
package snr.keikopos.db.dao

import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import kotlin.math.abs
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.models.StockModel

/** Versi baris berikutnya: waktu kini, atau satu di atas versi lama bila jam tertinggal. */
internal fun versiBerikut(lama: Long): Long = maxOf(System.currentTimeMillis(), lama + 1)

/**
 * Baris stok setelah satu gerakan: tiap jumlah (positif, kecuali [opname] yang bertanda) ditambahkan
 * ke kolom geraknya dan ke [StockEntity.stok] dengan arah jenisnya (beli, returJual, transferMasuk,
 * pecahMasuk, stokMasuk menambah; jual, returBeli, transferKeluar, pecahKeluar, keluar mengurangi).
 * stokVal dihitung ulang dengan hpp baris, rowVersion dan tanggalUpdate dinaikkan.
 */
fun StockEntity.gerak(
    beli: Double = 0.0,
    jual: Double = 0.0,
    returBeli: Double = 0.0,
    returJual: Double = 0.0,
    opname: Double = 0.0,
    transferMasuk: Double = 0.0,
    transferKeluar: Double = 0.0,
    pecahMasuk: Double = 0.0,
    pecahKeluar: Double = 0.0,
    keluar: Double = 0.0,
    stokMasuk: Double = 0.0,
): StockEntity {
    // Example: beli 5, jual 2 and opname -1 give a delta of 2, so stok 10 becomes 12 and stokVal
    // becomes 12 × hpp.
    val delta = beli - jual - returBeli + returJual + opname + transferMasuk - transferKeluar +
        pecahMasuk - pecahKeluar - keluar + stokMasuk
    val stokBaru = stok + delta
    // The new version always exceeds the old rowVersion, even when the clock is behind.
    val now = versiBerikut(rowVersion)
    // Transfer and pecah each keep one signed column for in minus out; keluar goes to pakai and
    // stokMasuk to produksi, matching GerakLokasi in the repair code.
    return copy(
        beli = this.beli + beli,
        jual = this.jual + jual,
        returBeli = this.returBeli + returBeli,
        returJual = this.returJual + returJual,
        opname = this.opname + opname,
        transfer = transfer + transferMasuk - transferKeluar,
        pecah = pecah + pecahMasuk - pecahKeluar,
        pakai = pakai + keluar,
        produksi = produksi + stokMasuk,
        stok = stokBaru,
        stokVal = stokBaru * hpp,
        rowVersion = now,
        tanggalUpdate = now,
    )
}

/** Baris stok dengan stok fisik [total] (kolom gerak tetap); stokVal ikut hpp baris. */
fun StockEntity.setStokFisik(total: Double): StockEntity {
    // Movement columns are left alone, so stok may no longer equal awal plus the movements.
    val now = versiBerikut(rowVersion)
    return copy(stok = total, stokVal = total * hpp, rowVersion = now, tanggalUpdate = now)
}

/**
 * Stok barang bervarian = jumlah stok varian aktifnya. Selisih ditaruh di baris lokasi "TK" (atau
 * baris satu-satunya; dibuat di "TK" bila belum ada) sehingga total semua lokasi sama dengan
 * jumlah varian. Barang tanpa varian aktif tidak diubah.
 */
suspend fun syncStockFromVariants(kodeBarang: String, stockDao: StockDao, varianDao: BarangVarianDao) {
    // When no variants are returned, Stock is not changed.
    val varian = varianDao.selectByBarang(kodeBarang)
    if (varian.isEmpty()) return
    val baris = stockDao.selectByKode(kodeBarang)
    val utama = baris.firstOrNull { it.lokasi == "TK" } ?: baris.firstOrNull()
        ?: StockEntity(id = kodeBarang + "TK", kode = kodeBarang, lokasi = "TK")
    // The main row's target is the variant total minus what the other locations hold; for example,
    // variants totalling 20 with 5 at G1 give 15 at TK.
    val target = varian.sumOf { it.stok } - baris.filter { it.id != utama.id }.sumOf { it.stok }
    // The write is skipped only when the row already exists and holds the target. A freshly built
    // row is always written.
    if (baris.any { it.id == utama.id } && abs(utama.stok - target) < 1e-9) return
    stockDao.upsert(utama.setStokFisik(target))
}

/**
 * Stok awal [stokAwal] barang [kode] di [lokasiStokAwal] (kosong = "TK") dari operator: kolom awal
 * diganti dan stok bergeser sebesar selisihnya dengan awal lama. Baris dibuat (atau tombstone
 * dihidupkan) bila belum ada.
 */
suspend fun simpanStokAwalOperator(stockDao: StockDao, kode: String, lokasiStokAwal: String, stokAwal: Double) {
    // A blank or whitespace location becomes TK.
    val lok = lokasiStokAwal.trim().ifBlank { "TK" }
    // Looks first for an active row at kode and lokasi, then for a tombstone with the id kode +
    // lokasi, which is revived. Otherwise a new row is built.
    val s = stockDao.selectByKodeDanLokasi(kode, lok)
        ?: stockDao.selectById(kode + lok)?.copy(isDeleted = 0)
        ?: StockEntity(id = kode + lok, kode = kode, lokasi = lok)
    // stok shifts by the change in awal, so movements already counted are kept; for example, awal
    // 5 → 8 with stok 12 gives 15.
    stockDao.upsert(s.copy(awal = stokAwal).setStokFisik(s.stok + stokAwal - s.awal))
}

/**
 * Terapkan satu baris stok kiriman perangkat ke tabel Stock (baris dicari lewat id, lalu kode +
 * lokasi; lokasi kosong = "TK"). Kiriman tanpa kode atau dengan rowVersion lebih tua dari baris
 * tersimpan tidak diterapkan (false). Stok, hpp dan data barang diambil dari kiriman; kolom gerak
 * tetap. Galat dalam push batch ([isBatch]) dijawab false agar baris lain tetap jalan; push tunggal
 * meneruskan galatnya.
 */
suspend fun applyStockPush(db: KeikoDatabase, model: StockModel, isBatch: Boolean): Boolean {
    val kode = model.kode.trim()
    // A blank kode rejects the push before any database work.
    if (kode.isEmpty()) return false
    val lokasi = model.lokasi_id?.trim()?.ifBlank { null } ?: "TK"
    return try {
        db.useWriterConnection { tx ->
            tx.immediateTransaction {
                val dao = db.stockDao()
                // A non-blank id is tried first. The kode and lokasi lookup skips deleted rows, so
                // a tombstone is found only through its id.
                val lama = model.id.takeIf { it.isNotBlank() }?.let { dao.selectById(it) }
                    ?: dao.selectByKodeDanLokasi(kode, lokasi)
                // A push with an older rowVersion loses, while one with an equal version is
                // applied again.
                if (lama != null && model.rowVersion < lama.rowVersion) return@immediateTransaction false
                // A new row uses the pushed id, or kode + lokasi when the id is blank.
                val dasar = lama ?: StockEntity(id = model.id.ifBlank { kode + lokasi }, kode = kode, lokasi = lokasi)
                // Null fields in the push keep the stored values, but isDeleted always comes from
                // the push. setStokFisik assigns a fresh rowVersion from versiBerikut instead of
                // the pushed one.
                val baru = dasar.copy(
                    nama = model.nama ?: dasar.nama,
                    jenis = model.jenis_id ?: dasar.jenis,
                    satuan = model.satuan_id ?: dasar.satuan,
                    hpp = model.hpp ?: dasar.hpp,
                    lastHpp = model.lastHpp ?: dasar.lastHpp,
                    tipeProduk = model.tipeProduk ?: dasar.tipeProduk,
                    isDeleted = model.isDeleted,
                ).setStokFisik(model.stok ?: dasar.stok)
                dao.upsert(baru)
                true
            }
        }
    } catch (e: Exception) {
        // A single push rethrows, so its caller gets the exception; a batch push logs to stdout
        // and returns false.
        if (!isBatch) throw e
        println("[Stock] push $kode/$lokasi gagal: ${e.message}")
        false
    }
}
