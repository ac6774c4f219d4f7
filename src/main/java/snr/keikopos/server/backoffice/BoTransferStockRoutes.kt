package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.TransferStockDetailEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.hpp.MetodeHpp
import snr.keikopos.shared.hpp.hppTerpakai

/**
 * API back-office fitur Transfer Stock.
 * Semua endpoint di bawah `/api/bo/transfer-stock/`.
 */
fun Route.installBoTransferStockRoutes(registryService: RegistryService) {
    /** DB tenant untuk email login (spasi di tepi dibuang). */
    suspend fun tenant(email: String): KeikoDatabase? =
        registryService.getTenantDb(email.trim())

    route("/api/bo/transfer-stock") {
        get("/init", BoTransferStockRoutesInstallBoTransferStockRoutesClosure1x1(registryService))
        get("/lookup-barang", BoTransferStockRoutesInstallBoTransferStockRoutesClosure1x2(registryService))
        get("/riwayat") { BoTransferStockRiwayatHandler(registryService)(this) }
        get("/detail/{noTrx}") { TransferDetailRouteHandler(registryService)(call) }
        post("/simpan") { boTransferSimpan(registryService) }
        post("/hapus", BoTransferStockRoutesInstallBoTransferStockRoutesClosure1x6(registryService))
        post("/undelete/{noTrx}", BoTransferStockRoutesInstallBoTransferStockRoutesClosure1x7(registryService))
    }
}

private const val TS_BATAS_PAGE_SIZE = 200
internal fun tsSekarang(): String =
    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

internal fun tsMulaiHari(tanggal: String): String = when {
    // A blank date widens the range to the lowest and highest timestamps, so the filter is open on
    // that side.
    tanggal.isBlank() -> "0000-01-01 00:00:00"
    // A date-only value of up to 10 characters such as "2024-01-05" gets the start of that day
    // appended; longer values pass through unchanged.
    tanggal.length <= 10 -> "$tanggal 00:00:00"
    else -> tanggal
}

internal fun tsAkhirHari(tanggal: String): String = when {
    tanggal.isBlank() -> "9999-12-31 23:59:59"
    tanggal.length <= 10 -> "$tanggal 23:59:59"
    else -> tanggal
}

internal fun tsLokasi(lokasi: String?): String {
    val bersih = lokasi?.trim().orEmpty()
    // A null or blank location falls back to "TK".
    return bersih.ifBlank { "TK" }
}

/**
 * Nomor transfer berikutnya format `<2 karakter terminal><yyMMdd><4 digit urut>`.
 * Urut di-reset per hari per terminal dengan mengambil nomor tertinggi yang
 * berawalan pola hari ini.
 */
suspend fun nomorTransferBerikutnya(db: KeikoDatabase, terminalId: String): String {
    val today = LocalDate.now()
    val tgl = "%02d%02d%02d".format(
        today.year % 100, today.monthValue, today.dayOfMonth
    )
    // A terminal id shorter than 2 characters is padded with '0', so "A" gives "A0".
    val prefix = "${terminalId.take(2).padEnd(2, '0')}$tgl"
    val maxNo = db.transferStockDao().getMaxNoTrxWithPrefix(prefix)
    // A previous number shorter than prefix plus 4 digits, or with a non-numeric tail, is ignored
    // or counted as 0, so numbering restarts at 1 (e.g. prefix "AB240105", max "AB2401050042"
    // gives 0043).
    val nomorUrut = if (maxNo != null && maxNo.length >= prefix.length + 4) {
        (maxNo.substring(prefix.length).toIntOrNull() ?: 0) + 1
    } else {
        1
    }
    return "$prefix${nomorUrut.toString().padStart(4, '0')}"
}

/**
 * HPP aktif di lokasi asal memakai `hppTerpakai()`. Metode dibaca dari setelan
 * `hpp.metode`. Bila stok per kode+lokasi tak ditemukan, dicoba lewat id gabungan
 * kode barang + lokasi.
 */
internal suspend fun tsHppAktifAsal(
    db: KeikoDatabase,
    barcode: String,
    lokasiAsal: String,
    hppMaster: Double?,
): Double? {
    val settings = db.settingTokoDao().selectAll()
        .associate { it.kode to (it.nilai.orEmpty()) }
    val metode = MetodeHpp.dariKode(settings["hpp.metode"])
    val stock = db.stockDao().selectByKodeDanLokasi(barcode, lokasiAsal)
    if (stock != null) return hppTerpakai(metode, hppMaster, stock.hpp, stock.lastHpp)
    // The fallback id is the item code and location joined with no separator, e.g. "123" + "TK"
    // gives "123TK".
    val fallback = db.stockDao().selectById(barcode + lokasiAsal)
    return hppTerpakai(metode, hppMaster, fallback?.hpp, fallback?.lastHpp)
}

/**
 * Gerak stok batch untuk 1 baris detail transfer stok. Arah **[faktor]** positif
 * memindahkan qty dari lokasi asal ke tujuan, negatif membalik. Baris tanpa kode
 * barang, kode batch, lokasi asal atau lokasi tujuan, atau dengan qty nol, dilewati.
 */
internal suspend fun tsGerakBatch(db: KeikoDatabase, d: TransferStockDetailEntity, faktor: Double) {
    val barcode = d.kodeBarang?.trim().orEmpty()
    val noBatch = d.noBatch?.trim().orEmpty()
    val asal = d.lokasiAsal.orEmpty()
    val tujuan = d.lokasiTujuan.orEmpty()
    if (barcode.isEmpty() || noBatch.isEmpty() || asal.isEmpty() || tujuan.isEmpty()) return
    val qty = d.qty ?: 0.0
    if (qty == 0.0) return
    val v = System.currentTimeMillis()
    val dao = db.batchStockDao()
    val sumber = dao.selectByBarcodeAndBatch(barcode, noBatch, asal)
    if (sumber != null) {
        // The source batch is written before the destination is read, so when asal equals tujuan
        // the destination read sees the reduced stock and the net change is zero.
        dao.upsert(sumber.copy(stok = sumber.stok - faktor * qty, rowVersion = v))
    }
    val tujuanBatch = dao.selectByBarcodeAndBatch(barcode, noBatch, tujuan)
    if (tujuanBatch != null) {
        dao.upsert(tujuanBatch.copy(stok = tujuanBatch.stok + faktor * qty, rowVersion = v))
    } else {
        // Batch baru di tujuan hanya dibuat saat arah positif; expired & HPP diambil dari batch asal bila ada.
        if (faktor <= 0) return
        // The source batch is read again after its upsert, so its stok already reflects this move;
        // only tglExpired and hpp are taken from it.
        val master = dao.selectByBarcodeAndBatch(barcode, noBatch, asal)
        dao.upsert(
            BatchStockEntity(
                id = UUID.randomUUID().toString(),
                kodeBarang = barcode,
                noBatch = noBatch,
                lokasi = tujuan,
                tglExpired = master?.tglExpired,
                stok = qty,
                hpp = d.hpp ?: master?.hpp ?: 0.0,
                rowVersion = v,
            )
        )
    }
}
