/*
 * Applies the stock effects of transfer, split (pecah), opname and stock-use documents to the
 * Stock table. Each save reads the stored version of the document, writes the new version, and
 * passes old and new rows to a trigger. The trigger reverses the old effect, applies the new one,
 * and sums both per (kode, lokasi). geserStok then loads or creates each Stock row and makes one
 * StockEntity.gerak call per key, so resaving an unchanged document moves nothing. None of these
 * functions opens a transaction itself; each DAO call runs on its own.
 */
package snr.keikopos.db.dao

import kotlin.math.abs
import snr.keikopos.db.entities.PecahStockDetailEntity
import snr.keikopos.db.entities.PecahStockHeadEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.entities.StockOpnameEntity
import snr.keikopos.db.entities.StockUseHeadEntity
import snr.keikopos.db.entities.TransferStockDetailEntity
import snr.keikopos.db.entities.TransferStockHeadEntity

/**
 * A null, blank or whitespace lokasi becomes "TK", the same fallback the repair queries use in
 * SQL. For example, " G1 " becomes "G1" and " " becomes "TK".
 */
private fun lokasiStok(lokasi: String?): String = lokasi?.trim()?.ifBlank { null } ?: "TK"

/**
 * Menjalankan satu gerakan per (kode, lokasi) dengan jumlah bertanda; baris stok yang belum ada
 * dibuat dari [baru] lebih dulu. Jumlah (hampir) nol dilewati.
 */
private suspend fun geserStok(
    stockDao: StockDao,
    jumlah: Map<Pair<String, String>, Double>,
    baru: suspend (kode: String, lokasi: String) -> StockEntity,
    gerak: (StockEntity, Double) -> StockEntity,
) {
    for ((kunci, qty) in jumlah) {
        // Skipping near-zero sums means a resave where old and new rows cancel out neither bumps
        // rowVersion nor creates an empty Stock row.
        if (abs(qty) < 1e-9) continue
        val (kode, lokasi) = kunci
        // A missing row is built by the caller's factory and reaches the database only through the
        // upsert below, already carrying the movement.
        val stok = stockDao.selectByKodeDanLokasi(kode, lokasi) ?: baru(kode, lokasi)
        stockDao.upsert(gerak(stok, qty))
    }
}

/**
 * Efek stok transfer dari perubahan baris: tiap baris lama yang aktif dibalik, tiap baris baru yang
 * aktif diterapkan (qty keluar dari lokasi asal, masuk ke lokasi tujuan), dijumlah per kode dan lokasi.
 * Baris lama dibaca dari [oldDetails] atau [previousDetails], baris baru dari [details] atau [selected];
 * stok lewat [dao] atau [stockDao].
 */
suspend fun trTransferStock_AllInOne(
    details: List<TransferStockDetailEntity> = emptyList(),
    oldDetails: List<TransferStockDetailEntity> = emptyList(),
    dao: StockDao? = null,
    previousDetails: List<TransferStockDetailEntity> = oldDetails,
    selected: List<TransferStockDetailEntity> = details,
    stockDao: StockDao = requireNotNull(dao) { "stockDao wajib" },
) {
    // The key is (kode, lokasi) and the value is the net signed qty; a positive value means stock
    // arrives at that location.
    val jumlah = mutableMapOf<Pair<String, String>, Double>()
    // Holds the last hpp seen per kode and is used only when a new Stock row has to be created.
    val hpp = mutableMapOf<String, Double>()
    fun tambah(rows: List<TransferStockDetailEntity>, arah: Double) = rows.forEach { d ->
        val kode = d.kodeBarang?.takeIf { it.isNotBlank() } ?: return@forEach
        // Rows already marked deleted contribute nothing in either direction.
        if (d.isDeleted != 0) return@forEach
        val qty = (d.qty ?: 0.0) * arah
        // Example: a new row moving qty 5 from G1 to TK adds -5 to (kode, G1) and +5 to (kode,
        // TK). If the same row was stored with qty 3, it contributes +3 at G1 and -3 at TK,
        // leaving a net of -2 at G1 and +2 at TK.
        jumlah.merge(kode to lokasiStok(d.lokasiAsal), -qty, Double::plus)
        jumlah.merge(kode to lokasiStok(d.lokasiTujuan), qty, Double::plus)
        d.hpp?.let { hpp[kode] = it }
    }
    // Old rows are applied first, so hpp from the new rows overwrites theirs in the map.
    tambah(previousDetails, -1.0)
    tambah(selected, 1.0)
    // A positive net becomes transferMasuk and a negative net becomes transferKeluar with its sign
    // flipped, because gerak takes these as non-negative amounts.
    geserStok(
        stockDao, jumlah,
        { kode, lokasi -> StockEntity(id = kode + lokasi, kode = kode, lokasi = lokasi, hpp = hpp[kode] ?: 0.0) },
        { s, qty -> if (qty > 0) s.gerak(transferMasuk = qty) else s.gerak(transferKeluar = -qty) },
    )
}

/**
 * Menyimpan satu dokumen transfer utuh beserta efek stoknya. Lokasi baris yang kosong diisi dari
 * kepala; baris tersimpan yang tidak ada lagi di [details] ditandai terhapus. Efek stok dokumen yang
 * tersimpan (bila aktif) dibalik, lalu efek dokumen baru (bila kepalanya aktif) diterapkan.
 */
suspend fun upsertTransferStockWithTriggers(
    head: TransferStockHeadEntity,
    details: List<TransferStockDetailEntity>,
    dao: TransferStockDao,
    stockDao: StockDao,
) {
    // Only a stored head makes the stored details count; without it there is no old effect to
    // reverse.
    val lamaHead = dao.selectHeadByNoTrx(head.noTrx)
    val lama = if (lamaHead == null) emptyList() else dao.selectDetailsByNoTrx(head.noTrx)
    // Details take the head's noTrx and locations when their own are blank or null, so the stock
    // effect uses the same locations as the document.
    val baru = details.map {
        it.copy(
            idTransfer = it.idTransfer.ifBlank { head.noTrx },
            lokasiAsal = it.lokasiAsal ?: head.lokasiAsal,
            lokasiTujuan = it.lokasiTujuan ?: head.lokasiTujuan,
        )
    }
    val idBaru = baru.map { it.id }.toSet()
    // Stored active rows missing from the new list are soft-deleted. Rows that are already deleted
    // are not rewritten.
    val dibuang = lama.filter { it.id !in idBaru && it.isDeleted == 0 }.map { it.copy(isDeleted = 1) }
    dao.upsertHead(head)
    dao.upsertDetails(baru + dibuang)
    // A deleted new head applies nothing, and a stored head that was already deleted reverses
    // nothing. Deleting a document therefore undoes its stock once, and undeleting it applies the
    // stock again.
    trTransferStock_AllInOne(
        details = if (head.isDeleted == 0) baru else emptyList(),
        oldDetails = if (lamaHead?.isDeleted == 0) lama else emptyList(),
        stockDao = stockDao,
    )
}

/**
 * Efek stok pecah dari perubahan baris: baris lama yang aktif dibalik, baris baru yang aktif
 * diterapkan; `SUMBER` keluar dan `HASIL` masuk di lokasi baris. Baris stok baru mengambil nama,
 * satuan dan hpp dari master barang (hpp baris hasil lebih dulu).
 */
suspend fun trPecahStock_AllInOne(
    vaAddedOrChangedEntity: List<PecahStockDetailEntity> = emptyList(),
    vaOldEntity: List<PecahStockDetailEntity> = emptyList(),
    stockDao: StockDao,
    barangDao: BarangDao,
    detailsBaru: List<PecahStockDetailEntity> = vaAddedOrChangedEntity,
    detailsLama: List<PecahStockDetailEntity> = vaOldEntity,
) {
    val jumlah = mutableMapOf<Pair<String, String>, Double>()
    val hpp = mutableMapOf<String, Double>()
    fun tambah(rows: List<PecahStockDetailEntity>, arah: Double) = rows.forEach { d ->
        val kode = d.kodeBarang?.takeIf { it.isNotBlank() } ?: return@forEach
        if (d.isDeleted != 0) return@forEach
        // SUMBER rows take stock out of their location and every other jenis puts stock in. For
        // example, SUMBER qty 1 and HASIL qty 12 at TK give -1 for the source kode and +12 for the
        // result kode.
        val masuk = if (d.jenis.equals("SUMBER", ignoreCase = true)) -1.0 else 1.0
        jumlah.merge(kode to lokasiStok(d.lokasi), (d.qty ?: 0.0) * masuk * arah, Double::plus)
        d.hpp?.let { hpp[kode] = it }
    }
    // Old rows are reversed first, so hpp from the new rows wins in the map.
    tambah(detailsLama, -1.0)
    tambah(detailsBaru, 1.0)
    // New Stock rows read the item master, including deleted items, for name and unit. Their hpp
    // comes from the document rows first, then the master, then 0.
    geserStok(
        stockDao, jumlah,
        { kode, lokasi ->
            val b = barangDao.selectByKodeTermasukTerhapus(kode)
            StockEntity(
                id = kode + lokasi, kode = kode, lokasi = lokasi, nama = b?.nama, satuan = b?.satuan,
                hpp = hpp[kode] ?: b?.hpp ?: 0.0,
            )
        },
        { s, qty -> if (qty > 0) s.gerak(pecahMasuk = qty) else s.gerak(pecahKeluar = -qty) },
    )
}

/**
 * Menyimpan satu dokumen pecah stok utuh beserta efek stoknya, dengan aturan yang sama seperti
 * [upsertTransferStockWithTriggers] (lokasi baris kosong dari kepala, baris yang hilang ditandai terhapus).
 */
suspend fun upsertPecahStockWithTriggers(
    head: PecahStockHeadEntity,
    details: List<PecahStockDetailEntity>,
    pecahStockDao: PecahStockDao,
    stockDao: StockDao,
    barangDao: BarangDao,
) {
    val lamaHead = pecahStockDao.selectHeadByNoTrx(head.noTrx)
    val lama = if (lamaHead == null) emptyList() else pecahStockDao.selectDetailsByNoTrx(head.noTrx)
    // A blank noTrx or null lokasi on a detail falls back to the head, as in the transfer save.
    val baru = details.map { it.copy(noTrx = it.noTrx.ifBlank { head.noTrx }, lokasi = it.lokasi ?: head.lokasi) }
    val idBaru = baru.map { it.id }.toSet()
    val dibuang = lama.filter { it.id !in idBaru && it.isDeleted == 0 }.map { it.copy(isDeleted = 1) }
    pecahStockDao.upsertHead(head)
    pecahStockDao.upsertDetails(baru + dibuang)
    // Follows the same head-state rules as the transfer save: only an active head contributes an
    // old or a new effect.
    trPecahStock_AllInOne(
        detailsBaru = if (head.isDeleted == 0) baru else emptyList(),
        detailsLama = if (lamaHead?.isDeleted == 0) lama else emptyList(),
        stockDao = stockDao,
        barangDao = barangDao,
    )
}

/** Selisih opname yang berlaku pada stok: nol untuk draft atau terhapus. */
private fun StockOpnameEntity.selisihBerlaku(): Double =
    if (isDeleted != 0 || isDraft != 0) 0.0 else selisih ?: ((sekarang ?: 0.0) - (sebelum ?: 0.0))

/**
 * Menyimpan opname [simpan] dan menghapus opname [hapus] (disimpan dengan isDeleted 1). Selisih versi
 * yang tersimpan dibalik dan selisih versi baru ditambahkan ke stok barang di lokasinya, sehingga
 * kiriman ulang baris yang sama tidak menggandakan efek. Draft tidak menggerakkan stok.
 */
suspend fun upsertStockOpnamesWithTriggers(
    simpan: List<StockOpnameEntity>,
    hapus: List<StockOpnameEntity>,
    opnameDao: StockOpnameDao,
    stockDao: StockDao,
) {
    // Rows in hapus are saved with isDeleted 1, so their selisihBerlaku is zero and only the
    // reversal of their stored version remains.
    val baru = simpan + hapus.map { it.copy(isDeleted = 1) }
    // Stored versions are read here, before upsertAll overwrites them below.
    val lama = opnameDao.selectByIds(baru.map { it.id }).associateBy { it.id }
    val jumlah = mutableMapOf<Pair<String, String>, Double>()
    val hpp = mutableMapOf<String, Double>()
    for (o in baru) {
        // Example: stored selisih 2 resent as 5 gives -2 + 5 = +3; resent unchanged it gives 0 and
        // is skipped. The reversal uses the stored row's own kode and lokasi, so moving an opname
        // to another location shifts its effect between the two.
        lama[o.id]?.let { l -> jumlah.merge(l.kodeBarang to lokasiStok(l.lokasi), -l.selisihBerlaku(), Double::plus) }
        jumlah.merge(o.kodeBarang to lokasiStok(o.lokasi), o.selisihBerlaku(), Double::plus)
        o.hpp?.let { hpp[o.kodeBarang] = it }
    }
    opnameDao.upsertAll(baru)
    // Keys with a blank kode are dropped, so no Stock row is created for an empty item code.
    geserStok(
        stockDao, jumlah.filterKeys { it.first.isNotBlank() },
        { kode, lokasi -> StockEntity(id = kode + lokasi, kode = kode, lokasi = lokasi, hpp = hpp[kode] ?: 0.0) },
        { s, qty -> s.gerak(opname = qty) },
    )
}

/**
 * Menyimpan kepala pemakaian stok [baru]. Bila status hapus atau versi sebuah kepala berubah dari
 * versi lamanya ([lama], atau yang tersimpan), barisnya ikut mendapat status hapus dan versi itu.
 */
suspend fun upsertStockUseHeadWithTriggers(
    baru: List<StockUseHeadEntity>,
    lama: List<StockUseHeadEntity>,
    dao: StockUseDao,
) {
    // Old heads supplied by the caller take precedence. Only heads missing from that list are read
    // from the DAO, one query per head.
    val diberi = lama.associateBy { it.id }
    val sebelum = baru.associate { it.id to (diberi[it.id] ?: dao.selectHeadById(it.id)) }
    // Heads are saved before the detail update. The comparison below uses the map built above, so
    // it still sees the previous values.
    dao.upsertHeads(baru)
    for (h in baru) {
        // A head with no previous version is new, and its details are left as they are.
        val l = sebelum[h.id] ?: continue
        if (l.isDeleted != h.isDeleted || l.rowVersion != h.rowVersion) {
            // Details are matched by the head's noTrx and receive the head's isDeleted and
            // rowVersion.
            dao.updateDetailStatus(h.noTrx, h.isDeleted, h.rowVersion)
        }
    }
}
