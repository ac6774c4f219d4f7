/*
 * These helpers reproduce on the device the side effects of saving item master data. They keep
 * stock rows and tiered prices in step with the item, replace prices per customer type from a
 * form, filter incoming price rows, and prepare or cancel barcoded units. Every row they write
 * gets a rowVersion above the stored one, either through versiBerikut or through maxOf with a
 * version the caller supplies. None of them opens a transaction, so a caller that needs the item
 * and its dependent rows to change together must wrap the call in one.
 */
package snr.keikopos.db.dao

import java.util.UUID
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.models.BarisDitolak

/*
 * Efek simpan master barang yang di basis data perangkat dipikul trigger: baris stok barang dan
 * harga bertingkatnya, harga per tipe pelanggan dan unit berbarcode. Dijalankan di dalam transaksi
 * pemanggil.
 */

/**
 * Simpan [barangs] beserta efeknya. Barang aktif: nama, jenis, satuan dan tipe produk baris stoknya
 * disamakan, dan barang tanpa baris stok mendapat baris lokasi "TK" (tombstone lama dihidupkan, baru
 * dengan hpp master). Barang terhapus: baris stok dan harga bertingkatnya ikut ditandai terhapus.
 */
suspend fun syncBarangsWithTriggers(
    barangs: List<BarangEntity>,
    barangDao: BarangDao,
    barangMultiPriceDao: BarangMultiPriceDao,
    stockDao: StockDao,
) {
    // Items are handled one at a time in list order. Each item is upserted before its stock rows
    // are read, so the rows found belong to the code that was just saved.
    for (b in barangs) {
        barangDao.upsert(b)
        val stok = stockDao.selectByKode(b.kode)
        // Any non-zero isDeleted counts as deleted. Every stock row returned for the code and
        // every live tier is tombstoned and copies the item's isSynced flag, and the name sync
        // below is skipped.
        if (b.isDeleted != 0) {
            stok.forEach { stockDao.upsert(it.copy(isDeleted = 1, isSynced = b.isSynced, rowVersion = versiBerikut(it.rowVersion))) }
            barangMultiPriceDao.selectByKode(b.kode).forEach {
                barangMultiPriceDao.upsert(it.copy(isDeleted = 1, isSynced = b.isSynced, rowVersion = versiBerikut(it.rowVersion)))
            }
            continue
        }
        // The hpp of a newly created TK row falls back to 0.0 when the item has no hpp; lastHpp is
        // copied as it is. A revived TK row keeps its own stock values.
        val baris = stok.ifEmpty {
            listOf(
                stockDao.selectById(b.kode + "TK")?.copy(isDeleted = 0)
                    ?: StockEntity(id = b.kode + "TK", kode = b.kode, lokasi = "TK", hpp = b.hpp ?: 0.0, lastHpp = b.lastHpp),
            )
        }
        for (s in baris) {
            // A fetched row whose nama, jenis, satuan and tipeProduk already match the item is
            // left alone, so its version does not rise. A revived or new TK row is never in stok,
            // so it is always written.
            val sama = s in stok && s.nama == b.nama && s.jenis == b.jenis && s.satuan == b.satuan && s.tipeProduk == b.tipeProduk
            if (sama) continue
            // stokVal is recomputed as stok times hpp. For example, 4 in stock at hpp 2500.0 gives
            // 10000.0.
            stockDao.upsert(
                s.copy(
                    nama = b.nama, jenis = b.jenis, satuan = b.satuan, tipeProduk = b.tipeProduk,
                    stokVal = s.stok * s.hpp, isSynced = b.isSynced, rowVersion = versiBerikut(s.rowVersion),
                ),
            )
        }
    }
}

/** Satu isian harga per tipe pelanggan dari form barang back office. */
data class HargaTipeForm(val customerTypeId: String, val namaTipe: String, val harga: Double)

/**
 * Ganti harga per tipe pelanggan barang [kode] dengan isian [form] (tipe = id, atau nama bila id
 * kosong): tipe yang ada diperbarui atau dibuat, tipe tersimpan yang tidak diisi atau berharga 0
 * ditandai terhapus. Versi baris = [version], atau di atas versi lama.
 */
suspend fun simpanHargaBarangDariForm(
    dao: BarangHargaCustomerDao,
    kode: String,
    form: List<HargaTipeForm>,
    version: Long,
) {
    /**
     * Reads all live prices of the item once. The ids and versions reused below come from this
     * snapshot.
     */
    val lama = dao.selectByBarang(kode)
    /**
     * The key is the type id, or the type name when the id is blank, trimmed. Blank keys and
     * prices of 0 or below are dropped, and toMap keeps the last entry for a repeated key.
     */
    val isian = form.map { it.customerTypeId.ifBlank { it.namaTipe }.trim() to it.harga }
        .filter { (tipe, harga) -> tipe.isNotEmpty() && harga > 0.0 }
        .toMap()
    /**
     * Each kept entry reuses the id of the stored row with the same type, or gets a random UUID.
     * Its version is the larger of version and the old version + 1. For example, version 100 with
     * a stored 120 gives 121.
     */
    val baris = isian.map { (tipe, harga) ->
        val ada = lama.firstOrNull { it.customerTypeId == tipe }
        BarangHargaCustomerEntity(
            id = ada?.id ?: UUID.randomUUID().toString(), kodeBarang = kode, customerTypeId = tipe, harga = harga,
            rowVersion = maxOf(version, (ada?.rowVersion ?: 0L) + 1),
        )
    } + lama.filter { it.customerTypeId !in isian }.map {
        // Stored types that are missing from the kept entries are tombstoned and marked unsynced,
        // using the same version rule.
        it.copy(isDeleted = 1, isSynced = 0, rowVersion = maxOf(version, it.rowVersion + 1))
    }
    /**
     * A form with no valid entries, for an item with no stored prices, writes nothing.
     */
    if (baris.isNotEmpty()) dao.upsert(baris)
}

/** Harga per tipe pelanggan kiriman yang siap disimpan, dan yang ditolak. */
data class HasilHargaCustomerMasuk(val diterima: List<BarangHargaCustomerEntity>, val ditolak: List<BarisDitolak>)

/**
 * Saring harga per tipe pelanggan kiriman [remoteList]. Kunci bisnisnya kode barang + tipe: baris
 * yang kuncinya sudah tersimpan memakai id tersimpan (satu baris per kunci; kiriman terakhir dalam
 * daftar menang). Dari perangkat yang tersambung ([adaKoneksi]) kiriman yang lebih tua dari baris
 * tersimpan ditolak `VERSI_LEBIH_TUA`; isian back office (false) selalu menang. Kunci kosong ditolak
 * `KUNCI_KOSONG`. Baris diterima mendapat [isSyncedFromMasuk] dan versi baru.
 */
suspend fun KeikoDatabase.siapkanHargaCustomerMasuk(
    remoteList: List<BarangHargaCustomerEntity>,
    isSyncedFromMasuk: Int,
    adaKoneksi: Boolean,
): HasilHargaCustomerMasuk {
    val dao = barangHargaCustomerDao()
    /**
     * A LinkedHashMap keyed by trimmed code and type keeps the order in which keys first arrive,
     * while a later row for the same key replaces an earlier one.
     */
    val diterima = LinkedHashMap<Pair<String, String>, BarangHargaCustomerEntity>()
    val ditolak = mutableListOf<BarisDitolak>()
    for (h in remoteList) {
        // Both key parts are trimmed before the check, so values made only of whitespace count as
        // empty.
        val kunci = h.kodeBarang.trim() to h.customerTypeId.trim()
        if (kunci.first.isEmpty() || kunci.second.isEmpty()) {
            ditolak += BarisDitolak(h.id, "KUNCI_KOSONG", null)
            continue
        }
        // Each row is compared with the stored row, not with earlier rows in the same list. Two
        // incoming rows for one key are therefore both checked against the same stored version.
        val tersimpan = dao.selectByBarangAndType(kunci.first, kunci.second)
        // Only a strictly older version is refused, and only when adaKoneksi is true; a tie is
        // accepted. For example, an incoming 5 against a stored 7 is rejected and cites the stored
        // id.
        if (adaKoneksi && tersimpan != null && h.rowVersion < tersimpan.rowVersion) {
            ditolak += BarisDitolak(h.id, "VERSI_LEBIH_TUA", tersimpan.id)
            continue
        }
        // The stored id takes priority over the incoming one, so each key keeps a single row. A
        // blank incoming id with nothing stored gets a random UUID, and versiBerikut receives the
        // higher of the incoming and stored versions.
        diterima[kunci] = h.copy(
            id = tersimpan?.id ?: h.id.ifBlank { UUID.randomUUID().toString() },
            kodeBarang = kunci.first, customerTypeId = kunci.second, isSynced = isSyncedFromMasuk,
            rowVersion = versiBerikut(maxOf(h.rowVersion, tersimpan?.rowVersion ?: 0L)),
        )
    }
    /**
     * Accepted rows come back in the order in which their keys first appeared.
     */
    return HasilHargaCustomerMasuk(diterima.values.toList(), ditolak)
}

/** Bentuk tanpa penerima dari [siapkanHargaCustomerMasuk]. */
@JvmName("siapkanHargaCustomerMasukDb")
suspend fun siapkanHargaCustomerMasuk(
    db: KeikoDatabase,
    remoteList: List<BarangHargaCustomerEntity>,
    isSyncedFromMasuk: Int,
    adaKoneksi: Boolean,
) = db.siapkanHargaCustomerMasuk(remoteList, isSyncedFromMasuk, adaKoneksi)

/**
 * Unit [calon] siap disimpan (barcode dirapikan, versi di atas versi tersimpan), atau null bila
 * barcodenya sudah dipakai unit aktif lain.
 */
suspend fun siapkanUnitUntukDisimpan(dao: BarangUnitDao, calon: BarangUnitEntity): BarangUnitEntity? {
    // A blank barcode becomes null, so a unit without a barcode skips the uniqueness check.
    val barcode = calon.barcode?.trim()?.ifEmpty { null }
    // Rejects the unit only when a different live unit already holds the trimmed barcode. A unit
    // that saves its own barcode again passes.
    if (barcode != null && dao.selectByBarcode(barcode)?.let { it.id != calon.id } == true) return null
    // The stored row is read by id whether or not it is deleted, so a tombstone still raises the
    // version. For example, a candidate 3 over a stored 9 gives 10.
    val lama = dao.selectById(calon.id)
    return calon.copy(barcode = barcode, rowVersion = maxOf(calon.rowVersion, (lama?.rowVersion ?: 0L) + 1))
}

/**
 * Unit dibatalkan pada [waktu]: ditandai terhapus dan barcodenya diberi akhiran `#BATAL-<waktu>`
 * agar barcode asli bebas dipakai lagi (akhiran dilepas saat dipulihkan).
 */
fun BarangUnitEntity.tandaiUnitBatal(waktu: Long): BarangUnitEntity = copy(
    barcode = barcode?.let { if (it.contains("#BATAL-")) it else "$it#BATAL-$waktu" },
    isDeleted = 1,
    isSynced = 0,
    rowVersion = maxOf(waktu, rowVersion + 1),
)
