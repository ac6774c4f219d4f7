/*
 * Applies the stock, batch, unit and payable side effects of purchase notes, purchase returns and
 * supplier payments as plain functions that the caller runs inside its own transaction. Each
 * public entry point writes the rows first. It then reverses the effect of the old live rows with
 * direction -1 and applies the new live rows with direction 1, so an edit nets out to the
 * difference. Stock rows are keyed by item code plus location, with TK as the default location.
 * They are read, copied and upserted rather than updated in place.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.HutangEntity
import snr.keikopos.db.entities.ReturBeliDetailEntity
import snr.keikopos.db.entities.StockEntity

/*
 * Efek nota beli, retur beli dan pembayaran hutang yang di basis data perangkat dipikul trigger:
 * stok per lokasi (kolom gerak `beli` dengan hpp rata-rata, dan `returBeli`), unit, stok varian dan
 * batch, sisa nota beli dan saldo hutang supplier. Semua dijalankan di dalam transaksi pemanggil.
 */

private const val EPS = 0.005

/** Baris stok [kode] di [lokasi] (kosong = "TK"); baris baru bila belum ada. */
internal suspend fun StockDao.barisStok(kode: String, lokasi: String?, nama: String?, satuan: String?): StockEntity {
    // A null or blank location falls back to TK, so a new row's id is the code followed by the
    // location; for example, code A1 with no location gives id A1TK.
    val lok = lokasi?.takeIf { it.isNotBlank() } ?: "TK"
    return selectByKodeDanLokasi(kode, lok) ?: StockEntity(id = kode + lok, kode = kode, lokasi = lok, nama = nama, satuan = satuan)
}

/**
 * Masuk ([arah] 1) atau batalkan ([arah] -1) qty satu baris beli ke stok lokasinya. hpp menjadi
 * rata-rata tertimbang dengan hpp beli; pembatalan mengeluarkan bobot itu lagi, jadi beli lalu
 * batal mengembalikan hpp semula.
 */
private suspend fun gerakStokBeli(d: BeliDetailEntity, arah: Int, stockDao: StockDao) {
    // Lines without an item code touch no stock.
    val kode = d.kodeBarang?.takeIf { it.isNotBlank() } ?: return
    // qty is signed by arah, so the same path serves both apply and reversal, and a zero quantity
    // returns before any read.
    val qty = (d.qty ?: 0.0) * arah
    if (qty == 0.0) return
    val s = stockDao.barisStok(kode, d.lokasi, d.namaBarang, d.satuan)
    val hppBeli = d.hpp ?: 0.0
    val total = s.stok + qty
    // Weighted average example: 10 on hand at hpp 1000 plus 5 bought at 1300 gives (10000 + 6500)
    // / 15 = 1100. Reversing with qty -5 from 15 at 1100 gives (16500 - 6500) / 10 = 1000 again. A
    // line without a positive hpp leaves the average untouched.
    val rata = when {
        hppBeli <= 0 -> s.hpp
        // The weighted formula is used only when both the old and the resulting stock are
        // positive, and a non-positive result keeps the old hpp.
        s.stok > 0 && total > 0 -> ((s.stok * s.hpp + qty * hppBeli) / total).takeIf { it > 0 } ?: s.hpp
        // When stock was zero or negative, an incoming line takes its own purchase hpp; for
        // example, stock -2 plus 5 at 1200 gives hpp 1200. An outgoing reversal in that state
        // keeps the old hpp.
        qty > 0 -> hppBeli
        else -> s.hpp
    }
    // lastHpp follows only incoming lines with a positive price, so reversals never overwrite it.
    val lastHpp = if (qty > 0 && hppBeli > 0) hppBeli else s.lastHpp
    // The signed quantity goes to the beli movement column together with the new hpp values in one
    // upsert.
    stockDao.upsert(s.copy(hpp = rata, lastHpp = lastHpp).gerak(beli = qty))
}

/**
 * Simpan baris nota beli sebagai pengganti seluruh baris lama: baris lama yang hidup dan tidak
 * ada di [details] ditandai terhapus, stok baris lama yang hidup dibatalkan lalu stok baris baru
 * yang hidup dimasukkan. [details] kosong tidak mengubah apa pun.
 */
suspend fun upsertBeliDetailsWithTriggers(
    details: List<BeliDetailEntity>,
    sebelumnya: List<BeliDetailEntity>,
    beliDao: BeliDao,
    stockDao: StockDao,
) {
    // An empty submission returns before anything is written, so the old rows keep both their data
    // and their stock effect.
    if (details.isEmpty()) return
    val idBaru = details.mapTo(HashSet()) { it.id }
    val lamaHidup = sebelumnya.filter { it.isDeleted == 0 }
    // Old live rows whose id is absent from the new set become tombstones with the next rowVersion
    // and are saved in the same batch as the new rows.
    val dibuang = lamaHidup.filter { it.id !in idBaru }
        .map { it.copy(isDeleted = 1, rowVersion = versiBerikut(it.rowVersion)) }
    beliDao.upsertDetails(details + dibuang)
    // All old live rows are reversed before any new row is applied, so the average hpp is unwound
    // to its prior value first; a line kept unchanged therefore nets to zero movement.
    lamaHidup.forEach { gerakStokBeli(it, -1, stockDao) }
    details.filter { it.isDeleted == 0 }.forEach { gerakStokBeli(it, 1, stockDao) }
}

/** Keluarkan lagi dari stok qty baris nota beli yang di-void. */
suspend fun revertStockForBeliVoid(details: List<BeliDetailEntity>, stockDao: StockDao) =
    details.forEach { gerakStokBeli(it, -1, stockDao) }

/** Masukkan lagi ke stok qty baris nota beli yang dipulihkan. */
suspend fun applyStockForBeliUndelete(details: List<BeliDetailEntity>, stockDao: StockDao) =
    details.forEach { gerakStokBeli(it, 1, stockDao) }

/**
 * Keluarkan ([arah] 1) atau kembalikan (-1) qty satu baris retur beli pada stok lokasinya; baris
 * stok baru diberi nama dan satuan dari master barang bila baris tidak membawanya.
 */
private suspend fun gerakStokReturBeli(d: ReturBeliDetailEntity, arah: Int, stockDao: StockDao, barangDao: BarangDao? = null) {
    val kode = d.kodeBarang?.takeIf { it.isNotBlank() } ?: return
    val qty = (d.qty ?: 0.0) * arah
    if (qty == 0.0) return
    // The item master is read only when the line lacks a name or unit and a BarangDao was passed;
    // the void and undelete paths pass none.
    val barang = if (d.namaBarang == null || d.satuan == null) barangDao?.selectByKode(kode) else null
    val s = stockDao.barisStok(kode, d.lokasi, d.namaBarang ?: barang?.nama, d.satuan ?: barang?.satuan)
    // The signed qty goes to the returBeli column: arah 1 records the goods leaving, and -1 takes
    // that back.
    stockDao.upsert(s.gerak(returBeli = qty))
}

/**
 * Simpan rincian retur beli [details] sebagai pengganti [sebelumnya] (keadaan sebelum kiriman):
 * stok baris lama yang hidup dikembalikan, stok baris baru yang hidup dikeluarkan. [details]
 * kosong hanya mengembalikan stok seluruh baris lama yang hidup (retur dihapus).
 */
suspend fun upsertReturBeliDetailsWithTriggers(
    details: List<ReturBeliDetailEntity>,
    sebelumnya: List<ReturBeliDetailEntity>,
    returBeliDao: ReturBeliDao,
    stockDao: StockDao,
    barangDao: BarangDao,
) {
    // Unlike the purchase note path, an empty list still runs the reversal below, and old rows
    // missing from details are not tombstoned here.
    if (details.isNotEmpty()) returBeliDao.upsertDetails(details)
    // Old live rows are reversed before new live rows are applied, so editing a return line from 3
    // to 5 ends as a net returBeli movement of 2.
    sebelumnya.filter { it.isDeleted == 0 }.forEach { gerakStokReturBeli(it, -1, stockDao, barangDao) }
    details.filter { it.isDeleted == 0 }.forEach { gerakStokReturBeli(it, 1, stockDao, barangDao) }
}

/** Kembalikan ke stok qty rincian hidup retur beli yang di-void. */
suspend fun revertStockForReturBeliVoid(details: List<ReturBeliDetailEntity>, stockDao: StockDao) =
    details.filter { it.isDeleted == 0 }.forEach { gerakStokReturBeli(it, -1, stockDao) }

/** Keluarkan lagi dari stok qty rincian hidup retur beli yang dipulihkan. */
suspend fun applyStockForReturBeliUndelete(details: List<ReturBeliDetailEntity>, stockDao: StockDao) =
    details.filter { it.isDeleted == 0 }.forEach { gerakStokReturBeli(it, 1, stockDao) }

/**
 * Barang retur beli keluar ke supplier ([arah] 1) atau kembali (-1) pada unit (stok turun; unit
 * TERSEDIA yang habis menjadi HABIS dan sebaliknya), stok varian dan stok batch lokasinya; stok
 * barang bervarian lalu disamakan dengan jumlah stok variannya.
 */
private suspend fun efekUnitVarianBatchReturBeli(
    details: List<ReturBeliDetailEntity>, arah: Int, barangUnitDao: BarangUnitDao,
    barangVarianDao: BarangVarianDao, batchStockDao: BatchStockDao, stockDao: StockDao,
) {
    // One timestamp is shared by every unit and variant update in this call.
    val now = System.currentTimeMillis()
    val hidup = details.filter { it.isDeleted == 0 }
    for (d in hidup) {
        // keluar is positive when goods leave for the supplier and negative when a void brings
        // them back; every stock below is clamped at zero.
        val keluar = (d.qty ?: 0.0) * arah
        d.unitId?.takeIf { it.isNotBlank() }?.let { id ->
            barangUnitDao.selectById(id)?.let { u ->
                val stok = (u.stok - keluar).coerceAtLeast(0.0)
                barangUnitDao.updateStok(id, stok, now)
                // Only units currently TERSEDIA or HABIS are re-flagged, using the clamped stock
                // with the EPS tolerance. A unit with stok 1 and keluar 1 drops to 0 and becomes
                // HABIS, and the reversal lifts it to 1 and TERSEDIA; any other status is left as
                // it is.
                if (u.status == "TERSEDIA" || u.status == "HABIS") barangUnitDao.updateStatus(id, if (stok <= EPS) "HABIS" else "TERSEDIA", now)
            }
        }
        d.varianId?.takeIf { it.isNotBlank() }?.let { id ->
            barangVarianDao.selectById(id)?.let { barangVarianDao.updateStok(id, (it.stok - keluar).coerceAtLeast(0.0), now) }
        }
        // These continue statements skip only the batch step, because the unit and variant updates
        // for this line have already run; a missing location again means TK.
        val kode = d.kodeBarang?.takeIf { it.isNotBlank() } ?: continue
        val noBatch = d.noBatch?.takeIf { it.isNotBlank() } ?: continue
        batchStockDao.selectByBarcodeAndBatch(kode, noBatch, d.lokasi?.takeIf { it.isNotBlank() } ?: "TK")?.let {
            batchStockDao.upsert(it.copy(stok = (it.stok - keluar).coerceAtLeast(0.0), rowVersion = versiBerikut(it.rowVersion)))
        }
    }
    // After the loop, each distinct item code that had a variant line is resynced once from its
    // variants.
    hidup.filter { !it.varianId.isNullOrBlank() }.mapNotNull { it.kodeBarang }.distinct().forEach {
        syncStockFromVariants(kodeBarang = it, stockDao = stockDao, varianDao = barangVarianDao)
    }
}

/** Keluarkan barang retur beli dari unit, varian dan batch. */
suspend fun terapkanUnitVarianBatchReturBeli(
    details: List<ReturBeliDetailEntity>, barangUnitDao: BarangUnitDao, barangVarianDao: BarangVarianDao,
    batchStockDao: BatchStockDao, stockDao: StockDao,
) = efekUnitVarianBatchReturBeli(details, 1, barangUnitDao, barangVarianDao, batchStockDao, stockDao)

/** Batalkan efek retur beli pada unit, varian dan batch (retur di-void). */
suspend fun batalkanUnitVarianBatchReturBeli(
    details: List<ReturBeliDetailEntity>, barangUnitDao: BarangUnitDao, barangVarianDao: BarangVarianDao,
    batchStockDao: BatchStockDao, stockDao: StockDao,
) = efekUnitVarianBatchReturBeli(details, -1, barangUnitDao, barangVarianDao, batchStockDao, stockDao)

/**
 * Efek satu pembayaran hidup ([arah] 1) atau pembatalannya (-1): sisa nota [HutangEntity.beliId]
 * turun (tidak di bawah nol, pembatalan tidak melebihi nilai nota) beserta tanda lunasnya, dan
 * saldo supplier turun sebesar bayar yang tercatat di kolom bayar supplier.
 */
private suspend fun efekHutang(h: HutangEntity, arah: Int, supplierDao: SupplierDao, beliDao: BeliDao) {
    // bayar is signed, so the same code applies a payment and reverses it; a zero payment changes
    // nothing.
    val bayar = (h.bayar ?: 0.0) * arah
    if (bayar == 0.0) return
    // Only a live purchase note found through beliId is adjusted; a payment that points at a
    // missing or deleted note still moves the supplier balance.
    h.beliId?.takeIf { it.isNotBlank() }?.let { beliDao.selectHeadByNoTrx(it) }?.takeIf { it.isDeleted == 0 }?.let { nota ->
        val batas = (nota.totalBayar ?: nota.total)?.takeIf { it > 0 } ?: Double.MAX_VALUE
        val sisa = ((nota.sisaFaktur ?: nota.sisa ?: 0.0) - bayar).coerceIn(0.0, batas)
        // sisaFaktur and sisa receive the same value, and lunas becomes 1 once the remainder is at
        // or below EPS.
        beliDao.upsertHead(
            nota.copy(sisaFaktur = sisa, sisa = sisa, lunas = if (sisa <= EPS) 1 else 0, rowVersion = versiBerikut(nota.rowVersion))
        )
    }
    val kode = h.supplier?.takeIf { it.isNotBlank() } ?: return
    // The supplier is looked up by kode first and then by id; if neither matches, only the note
    // was changed.
    val s = supplierDao.selectByKode(kode) ?: supplierDao.selectById(kode) ?: return
    // The payment accumulates in bayar and is taken off saldo, so a reversal adds it back.
    supplierDao.upsert(
        s.copy(bayar = (s.bayar ?: 0.0) + bayar, saldo = (s.saldo ?: 0.0) - bayar, rowVersion = versiBerikut(s.rowVersion))
    )
}

/**
 * Simpan pembayaran hutang. Bila [terapkanSaldo], efek baris yang tersimpan sebelumnya dibatalkan
 * lalu efek baris baru yang hidup diterapkan ke sisa nota beli dan saldo supplier; tanpa itu hanya
 * barisnya yang ditulis (pemanggil menghitung ulang sisa dan saldo secara otoritatif).
 */
suspend fun applyHutangInsertWithTriggers(
    items: List<HutangEntity>,
    hutangDao: HutangDao,
    supplierDao: SupplierDao,
    beliDao: BeliDao,
    terapkanSaldo: Boolean = true,
) {
    for (baru in items) {
        // The stored row must be read before the upsert overwrites it, because its effect is what
        // gets reversed.
        val lama = hutangDao.selectById(baru.id)
        hutangDao.upsert(baru)
        if (!terapkanSaldo) continue
        // The old live effect is reversed before the new one is applied, so changing bayar from
        // 100 to 150 takes a further 50 off the note and the balance. A row that arrives already
        // deleted only reverses.
        if (lama != null && lama.isDeleted == 0) efekHutang(lama, -1, supplierDao, beliDao)
        if (baru.isDeleted == 0) efekHutang(baru, 1, supplierDao, beliDao)
    }
}

/** Tulis tombstone pembayaran hutang dan batalkan efek baris hidup yang digantikannya. */
suspend fun applyHutangDeleteWithTriggers(
    items: List<HutangEntity>,
    hutangDao: HutangDao,
    supplierDao: SupplierDao,
    beliDao: BeliDao,
) {
    for (item in items) {
        val lama = hutangDao.selectById(item.id)
        // The tombstone is written whatever the stored state, but effects are reversed only when a
        // live stored row existed, so deleting twice reverses once.
        hutangDao.upsert(item.copy(isDeleted = 1))
        if (lama != null && lama.isDeleted == 0) efekHutang(lama, -1, supplierDao, beliDao)
    }
}
