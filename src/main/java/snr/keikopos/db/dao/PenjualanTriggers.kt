/*
 * Carries the stock, unit, variant, batch and receivable side effects of sales notes, sales
 * returns and customer receipts, and is meant to run inside the caller's transaction. Sales and
 * sales returns share one stock helper that writes signed quantities into the jual or returJual
 * movement columns of the per-location stock row. Each save reverses the old live rows with
 * direction -1 before applying the new live rows with direction 1, so an edit moves stock only by
 * the difference. Receipts follow the same reverse-then-apply order on the note remainder and the
 * customer balance.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.PiutangEntity
import snr.keikopos.db.entities.ReturJualDetailEntity

/*
 * Efek nota jual, retur jual dan penerimaan piutang yang di basis data perangkat dipikul trigger:
 * stok per lokasi (kolom gerak `jual` dan `returJual`), status unit, stok varian dan batch, sisa
 * nota jual dan saldo piutang pelanggan. Semua dijalankan di dalam transaksi pemanggil.
 */

private const val EPS = 0.005

/** Kiriman tanpa satu rincian pun padahal server memegang rincian nota itu: diabaikan. */
fun kirimanTanpaRincian(jumlahKiriman: Int, jumlahTersimpan: Int): Boolean =
    jumlahKiriman == 0 && jumlahTersimpan > 0

/**
 * Gerakkan stok satu baris: [jual] keluar dari stok lokasinya, [returJual] masuk kembali; bertanda
 * (negatif = pembatalan). Baris stok baru diberi nama dan satuan dari master barang bila ada.
 */
private suspend fun gerakStokBaris(
    kodeBarang: String?, lokasi: String?, nama: String?, satuan: String?,
    stockDao: StockDao, barangDao: BarangDao?, jual: Double = 0.0, returJual: Double = 0.0,
) {
    // A line without a code, or a call where both quantities are zero, returns before any read.
    val kode = kodeBarang?.takeIf { it.isNotBlank() } ?: return
    if (jual == 0.0 && returJual == 0.0) return
    // The master lookup runs only when the line lacks a name or unit and a BarangDao was given;
    // the void and undelete calls pass none.
    val barang = if (nama == null || satuan == null) barangDao?.selectByKode(kode) else null
    val s = stockDao.barisStok(kode, lokasi, nama ?: barang?.nama, satuan ?: barang?.satuan)
    // Both columns are passed signed, so a sale of 2 writes jual 2 and its reversal writes jual
    // -2.
    stockDao.upsert(s.gerak(jual = jual, returJual = returJual))
}

/**
 * Sales lines feed only the jual column, with qty multiplied by arah.
 */
private suspend fun gerakJual(d: JualDetailEntity, arah: Int, stockDao: StockDao, barangDao: BarangDao? = null) =
    gerakStokBaris(d.kodeBarang, d.lokasi, d.namaBarang, d.satuan, stockDao, barangDao, jual = (d.qty ?: 0.0) * arah)

/**
 * Sales-return lines feed only returJual, so arah 1 brings goods back into stock.
 */
private suspend fun gerakReturJual(d: ReturJualDetailEntity, arah: Int, stockDao: StockDao, barangDao: BarangDao? = null) =
    gerakStokBaris(d.kodeBarang, d.lokasi, d.namaBarang, d.satuan, stockDao, barangDao, returJual = (d.qty ?: 0.0) * arah)

/**
 * Simpan rincian nota jual [newList] sebagai pengganti [existingList] (keadaan sebelum kiriman):
 * stok baris lama yang hidup dikembalikan, stok baris baru yang hidup dikeluarkan, dan unit yang
 * disebut baris ikut berstatus TERSEDIA atau TERJUAL. Baris lama yang di basis data masih hidup
 * dan tidak ada di [newList] ditandai terhapus; [newList] kosong melepas seluruh rincian.
 */
suspend fun upsertJualDetailsWithTriggers(
    newList: List<JualDetailEntity>,
    existingList: List<JualDetailEntity>,
    jualDao: JualDao,
    stockDao: StockDao,
    barangDao: BarangDao,
    barangUnitDao: BarangUnitDao,
) {
    val idBaru = newList.mapTo(HashSet()) { it.id }
    val lamaHidup = existingList.filter { it.isDeleted == 0 }
    // Tombstones come from the stored lines of every note that the old live rows belong to, not
    // from existingList itself. Stored lines missing from existingList are therefore also dropped
    // when their id is absent from newList, and an empty newList tombstones every such line.
    val dibuang = lamaHidup.map { it.noTrx }.distinct()
        .flatMap { jualDao.selectDetailsByNoTrx(it) }
        .filter { it.id !in idBaru }
        .map { it.copy(isDeleted = 1, rowVersion = versiBerikut(it.rowVersion)) }
    // New rows and tombstones are written in one batch before any stock moves.
    jualDao.upsertDetails(newList + dibuang)
    // Old lines are reversed and their units set to TERSEDIA before new lines are applied and
    // marked TERJUAL, so a unit still on the note ends as TERJUAL and a removed unit ends as
    // TERSEDIA.
    for (d in lamaHidup) {
        gerakJual(d, -1, stockDao, barangDao)
        d.unitId?.takeIf { it.isNotBlank() }?.let { barangUnitDao.updateStatus(it, "TERSEDIA") }
    }
    for (d in newList.filter { it.isDeleted == 0 }) {
        gerakJual(d, 1, stockDao, barangDao)
        d.unitId?.takeIf { it.isNotBlank() }?.let { barangUnitDao.updateStatus(it, "TERJUAL") }
    }
}

/** Kembalikan ke stok qty rincian nota jual yang di-void. */
suspend fun revertStockForJualVoid(details: List<JualDetailEntity>, stockDao: StockDao) =
    details.forEach { gerakJual(it, -1, stockDao) }

/** Keluarkan lagi dari stok qty rincian nota jual yang dipulihkan. */
suspend fun applyStockForJualUndelete(details: List<JualDetailEntity>, stockDao: StockDao) =
    details.forEach { gerakJual(it, 1, stockDao) }

/**
 * Simpan rincian retur jual [newList] sebagai pengganti [existingList] (keadaan sebelum kiriman):
 * stok baris lama yang hidup dikeluarkan lagi, stok baris baru yang hidup dimasukkan. Baris lama
 * yang hidup dan tidak ada di [newList] ditandai terhapus; [newList] kosong melepas seluruh rincian.
 */
suspend fun upsertReturJualDetailsWithTriggers(
    newList: List<ReturJualDetailEntity>,
    existingList: List<ReturJualDetailEntity>,
    dao: ReturJualDao,
    stockDao: StockDao,
    barangDao: BarangDao,
) {
    val idBaru = newList.mapTo(HashSet()) { it.id }
    val lamaHidup = existingList.filter { it.isDeleted == 0 }
    // As in the sales path, stored lines of each note of the old live rows that are not in newList
    // are tombstoned; here they are read through selectDetailsByNoTrxAktif.
    val dibuang = lamaHidup.map { it.noTrx }.distinct()
        .flatMap { dao.selectDetailsByNoTrxAktif(it) }
        .filter { it.id !in idBaru }
        .map { it.copy(isDeleted = 1, rowVersion = versiBerikut(it.rowVersion)) }
    dao.upsertDetails(newList + dibuang)
    // The old return quantities are taken back out of stock before the new ones go in, so editing
    // a return from 1 to 3 nets returJual 2.
    lamaHidup.forEach { gerakReturJual(it, -1, stockDao, barangDao) }
    newList.filter { it.isDeleted == 0 }.forEach { gerakReturJual(it, 1, stockDao, barangDao) }
}

/** Keluarkan lagi dari stok qty rincian hidup retur jual yang di-void. */
suspend fun revertStockForReturJualVoid(details: List<ReturJualDetailEntity>, stockDao: StockDao) =
    details.filter { it.isDeleted == 0 }.forEach { gerakReturJual(it, -1, stockDao) }

/** Masukkan lagi ke stok qty rincian hidup retur jual yang dipulihkan. */
suspend fun applyStockForReturJualUndelete(details: List<ReturJualDetailEntity>, stockDao: StockDao) =
    details.filter { it.isDeleted == 0 }.forEach { gerakReturJual(it, 1, stockDao) }

/**
 * Barang retur jual kembali ([arah] 1) atau ditarik lagi (-1) pada unit (TERSEDIA dengan stok
 * bertambah, atau TERJUAL), stok varian dan stok batch lokasinya; stok barang bervarian lalu
 * disamakan dengan jumlah stok variannya.
 */
private suspend fun efekUnitVarianBatchReturJual(
    details: List<ReturJualDetailEntity>, arah: Int, barangUnitDao: BarangUnitDao,
    barangVarianDao: BarangVarianDao, batchStockDao: BatchStockDao, stockDao: StockDao,
) {
    // One timestamp is shared by the unit and variant stock updates of this call.
    val now = System.currentTimeMillis()
    val hidup = details.filter { it.isDeleted == 0 }
    for (d in hidup) {
        // qty is positive when returned goods come back and negative when a void takes them out
        // again; every stock is clamped at zero.
        val qty = (d.qty ?: 0.0) * arah
        d.unitId?.takeIf { it.isNotBlank() }?.let { id ->
            barangUnitDao.selectById(id)?.let { barangUnitDao.updateStok(id, (it.stok + qty).coerceAtLeast(0.0), now) }
            // The status is set even when selectById finds no unit: TERSEDIA on return and TERJUAL
            // on reversal, regardless of the unit's previous status or stock.
            barangUnitDao.updateStatus(id, if (arah > 0) "TERSEDIA" else "TERJUAL")
        }
        d.varianId?.takeIf { it.isNotBlank() }?.let { id ->
            barangVarianDao.selectById(id)?.let { barangVarianDao.updateStok(id, (it.stok + qty).coerceAtLeast(0.0), now) }
        }
        // These continue statements skip only the batch step; a blank location means TK.
        val kode = d.kodeBarang?.takeIf { it.isNotBlank() } ?: continue
        val noBatch = d.noBatch?.takeIf { it.isNotBlank() } ?: continue
        batchStockDao.selectByBarcodeAndBatch(kode, noBatch, d.lokasi?.takeIf { it.isNotBlank() } ?: "TK")?.let {
            // Along with the new stock and rowVersion, isSynced on the batch row is set to 0.
            batchStockDao.upsert(it.copy(stok = (it.stok + qty).coerceAtLeast(0.0), isSynced = 0, rowVersion = versiBerikut(it.rowVersion)))
        }
    }
    // After the loop, each distinct item code with a variant line is resynced once.
    hidup.filter { !it.varianId.isNullOrBlank() }.mapNotNull { it.kodeBarang }.distinct().forEach {
        syncStockFromVariants(kodeBarang = it, stockDao = stockDao, varianDao = barangVarianDao)
    }
}

/** Kembalikan barang retur jual ke unit, varian dan batch. */
suspend fun terapkanUnitVarianBatchReturJual(
    details: List<ReturJualDetailEntity>, barangUnitDao: BarangUnitDao, barangVarianDao: BarangVarianDao,
    batchStockDao: BatchStockDao, stockDao: StockDao,
) = efekUnitVarianBatchReturJual(details, 1, barangUnitDao, barangVarianDao, batchStockDao, stockDao)

/** Batalkan efek retur jual pada unit, varian dan batch (retur di-void). */
suspend fun batalkanUnitVarianBatchReturJual(
    details: List<ReturJualDetailEntity>, barangUnitDao: BarangUnitDao, barangVarianDao: BarangVarianDao,
    batchStockDao: BatchStockDao, stockDao: StockDao,
) = efekUnitVarianBatchReturJual(details, -1, barangUnitDao, barangVarianDao, batchStockDao, stockDao)

/**
 * Efek satu penerimaan hidup ([arah] 1) atau pembatalannya (-1): sisa nota [PiutangEntity.jualId]
 * turun (tidak di bawah nol, pembatalan tidak melebihi nilai nota) beserta tanda lunasnya, dan
 * saldo pelanggan turun sebesar bayar yang tercatat di kolom bayar pelanggan.
 */
private suspend fun efekPiutang(p: PiutangEntity, arah: Int, customerDao: CustomerDao, jualDao: JualDao) {
    // The payment is signed, so arah -1 reverses it, and a zero amount returns early.
    val bayar = (p.bayar ?: 0.0) * arah
    if (bayar == 0.0) return
    // Only a live sales note found through jualId is changed; otherwise only the customer balance
    // moves.
    p.jualId?.takeIf { it.isNotBlank() }?.let { jualDao.selectHeadByNoTrx(it) }?.takeIf { it.isDeleted == 0 }?.let { nota ->
        val batas = (nota.totalBayar ?: nota.total).takeIf { it > 0 } ?: Double.MAX_VALUE
        val sisa = ((nota.sisaFaktur ?: nota.sisa ?: 0.0) - bayar).coerceIn(0.0, batas)
        jualDao.upsertHead(
            nota.copy(sisaFaktur = sisa, sisa = sisa, lunas = if (sisa <= EPS) 1 else 0, rowVersion = versiBerikut(nota.rowVersion))
        )
    }
    val kode = p.customer?.takeIf { it.isNotBlank() } ?: return
    // The customer lookup tries kode, then id; with no match the balance is left as it is.
    val c = customerDao.selectByKode(kode) ?: customerDao.selectById(kode) ?: return
    // bayar grows by the payment and saldo shrinks by it; a reversal does the opposite.
    customerDao.upsert(
        c.copy(bayar = (c.bayar ?: 0.0) + bayar, saldo = (c.saldo ?: 0.0) - bayar, rowVersion = versiBerikut(c.rowVersion))
    )
}

/**
 * Simpan penerimaan piutang. Bila [isServer] (tulisan server sendiri), efek baris yang tersimpan
 * sebelumnya dibatalkan lalu efek baris baru yang hidup diterapkan ke sisa nota jual dan saldo
 * pelanggan; kiriman perangkat (false) hanya menulis barisnya, pemanggil menghitung ulang sisa dan
 * saldo secara otoritatif.
 */
suspend fun applyPiutangInsertWithTriggers(
    piutangList: List<PiutangEntity>,
    piutangDao: PiutangDao,
    customerDao: CustomerDao,
    jualDao: JualDao,
    isServer: Boolean = true,
) {
    for (baru in piutangList) {
        // The stored row is read before the upsert overwrites it.
        val lama = piutangDao.selectById(baru.id)
        piutangDao.upsert(baru)
        // With isServer false the row is stored, and no note or balance changes.
        if (!isServer) continue
        // The old live effect is reversed first and the new live effect applied next, so a receipt
        // edited from 100 to 150 reduces the note remainder by a further 50.
        if (lama != null && lama.isDeleted == 0) efekPiutang(lama, -1, customerDao, jualDao)
        if (baru.isDeleted == 0) efekPiutang(baru, 1, customerDao, jualDao)
    }
}

/** Tulis tombstone penerimaan piutang dan batalkan efek baris hidup yang digantikannya. */
suspend fun applyPiutangDeleteWithTriggers(
    items: List<PiutangEntity>,
    piutangDao: PiutangDao,
    customerDao: CustomerDao,
    jualDao: JualDao,
) {
    for (item in items) {
        val lama = piutangDao.selectById(item.id)
        // The tombstone is written regardless, but the reversal happens only when a live stored
        // row existed, so repeated deletes reverse once.
        piutangDao.upsert(item.copy(isDeleted = 1))
        if (lama != null && lama.isDeleted == 0) efekPiutang(lama, -1, customerDao, jualDao)
    }
}
