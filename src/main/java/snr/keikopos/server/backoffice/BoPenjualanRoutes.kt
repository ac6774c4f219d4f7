/*
 * Supports the back-office sales endpoints. It loads bank accounts, rounds and defaults numbers,
 * and applies or reverses a sale's stock effects on variants, units and batches. It recomputes a
 * customer's points and receivable balance, picks prices and per-line cost, and mounts the
 * /api/bo/penjualan routes. The apply and reverse functions both find each line's batch through
 * batchBarisJual: a line with a batch number hits the same batch both ways, while a line without
 * one is looked up again with selectFefo on each call. Stock steps skip failing rows so the
 * remaining lines are still processed.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.abs

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.BatchStockDao
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.server.SisaAwalStore
import snr.keikopos.shared.hpp.MetodeHpp
import snr.keikopos.shared.hpp.hppTerpakai
import snr.keikopos.shared.point.PointPelanggan
import snr.keikopos.shared.saldo.SaldoPiutangPelanggan

@PublishedApi
internal val boJson = Json { ignoreUnknownKeys = true }

/**
 * Filters in three passes: group ids under category 1, then headers in those groups whose name
 * contains "BANK" in any case, then non-deleted accounts under those headers, labelled "kode -
 * nama".
 */
suspend fun muatBoBankList(db: KeikoDatabase): List<BoPenjualanBank> {
    val bankGroupIds = db.akunGroupDao().selectByCategoryId(1).map { it.id }.toSet()
    val bankHeaderIds = db.akunHeaderDao().selectAllList()
        .filter { bankGroupIds.contains(it.groupId) && it.nama.contains("BANK", ignoreCase = true) }
        .map { it.id }.toSet()
    return db.akunDao().selectAllList()
        .filter { bankHeaderIds.contains(it.headerId) && it.isDeleted == 0 }
        .map { BoPenjualanBank(it.kodeAkun, it.nama, "${it.kodeAkun} - ${it.nama}") }
}

/**
 * Math.rint rounds halves to even, e.g. 0.125 → 12.5 → 12 → 0.12, while 0.375 → 37.5 → 38 → 0.38.
 */
fun boRound2(v: Double): Double = Math.rint(v * 100.0) / 100.0
/**
 * The extension and the top-level function would compile to the same static JVM signature, so this
 * one is renamed.
 */
@JvmName("boRound2Ext")
internal fun Double.boRound2(): Double = boRound2(this)

fun Double?.nBo(): Double = this ?: 0.0
/**
 * Same JVM signature clash as the Double? extension above, hence the distinct name.
 */
@JvmName("nBoNullable")
internal fun nBo(v: Double?): Double = v ?: 0.0

/**
 * Both use the system default time zone; the date is ISO yyyy-MM-dd.
 */
internal fun boHariIni() = LocalDate.now().toString()
internal fun boSekarang() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/** Hitung ulang point dan saldo piutang customer dari transaksi penjualan. */
suspend fun perbaruiPointDanSaldoCustomer(db: KeikoDatabase, email: String, kodeCustomer: String?) {
    // A null or blank code returns before any database access.
    val kode = kodeCustomer?.trim().orEmpty()
    if (kode.isEmpty()) return
    // The code is tried as kode first, then as id; if no customer is found, nothing is written.
    val cust = db.customerDao().selectByKode(kode) ?: db.customerDao().selectById(kode) ?: return
    // Points are rebuilt from the opening value and the ledger sum rather than incremented, so
    // repeated calls give the same result.
    val newPoint = PointPelanggan.pointTurunan(
        cust.pointAwal,
        db.jualDao().sumPointLedgerByCustomer(kode),
    )
    // The open receivable total is stored as kurangBayar and also feeds the derived balance.
    val totalSisaPiutang = db.jualDao().sumSisaPiutangByCustomer(kode)
    val saldoTurunan = SaldoPiutangPelanggan.saldoPiutangTurunan(
        cust.saldoAwal,
        totalSisaPiutang,
        db.jualDao().sumBayarNonNotaByCustomer(kode),
        db.jualDao().sumReturNonNotaByCustomer(kode),
    )
    val isSynced = RegistryService.isSyncedMasukHost(email)
    // The new rowVersion always exceeds the old one even if the clock is behind, e.g. old 2000 and
    // now 1500 give 2001.
    db.customerDao().upsert(
        cust.copy(
            kurangBayar = totalSisaPiutang,
            saldo = saldoTurunan,
            point = newPoint,
            rowVersion = maxOf(System.currentTimeMillis(), cust.rowVersion + 1),
            isSynced = isSynced,
        )
    )
}

/** Kembalikan stok varian, unit & batch dari detail penjualan. */
suspend fun kembalikanEfekVarianUnitBatch(db: KeikoDatabase, details: List<JualDetailEntity>) {
    // The outer try also swallows failures while obtaining the DAOs, which skips all variant and
    // unit restoration.
    try {
        val varianDao = db.barangVarianDao()
        val unitDao = db.barangUnitDao()
        val now = System.currentTimeMillis()
        // Kegagalan satu baris dilewati, baris lain tetap diproses
        details.filter { it.varianId != null }.forEach { d ->
            try {
                // The line's qty is added back, and a null qty counts as 0.
                val varian = varianDao.selectById(d.varianId!!)
                if (varian != null) varianDao.updateStok(d.varianId!!, varian.stok + (d.qty ?: 0.0), now)
            } catch (_: Exception) { }
        }
        // Units referenced by id get their qty back and return to TERSEDIA.
        details.filter { it.unitId != null }.forEach { d ->
            try {
                val unit = unitDao.selectById(d.unitId!!)
                if (unit != null) {
                    unitDao.updateStok(d.unitId!!, unit.stok + (d.qty ?: 0.0), now)
                    unitDao.updateStatus(d.unitId!!, "TERSEDIA")
                }
            } catch (_: Exception) { }
        }
        // For lines with a variant but no unit, the unit is found through the variant's barcode.
        // Such a line already had its variant stock restored above, so both records gain qty.
        details.filter { it.unitId == null && it.varianId != null }.forEach { d ->
            try {
                val barcode = varianDao.selectById(d.varianId!!)?.barcode ?: return@forEach
                val unit = unitDao.selectByBarcode(barcode) ?: return@forEach
                unitDao.updateStok(unit.id, unit.stok + (d.qty ?: 0.0), now)
                unitDao.updateStatus(unit.id, "TERSEDIA")
            } catch (_: Exception) { }
        }
        // Lines with neither id restore only the first TERJUAL unit of that kodeBarang, one unit
        // per line whatever the qty.
        details.filter { it.unitId == null && it.varianId == null }.forEach { d ->
            try {
                val kode = d.kodeBarang ?: return@forEach
                val unit = unitDao.selectByBarangAndStatus(kode, "TERJUAL").firstOrNull() ?: return@forEach
                unitDao.updateStok(unit.id, unit.stok + (d.qty ?: 0.0), now)
                unitDao.updateStatus(unit.id, "TERSEDIA")
            } catch (_: Exception) { }
        }
    } catch (_: Exception) { }
    // Batches sit in a separate try, so a variant or unit failure does not skip batch restoration;
    // errors here are printed instead of dropped.
    try {
        // Kembalikan stok batch
        val batchDao = db.batchStockDao()
        // Every line is considered, including those that also restored a variant or unit.
        details.forEach { d ->
            val batch = batchBarisJual(batchDao, d)
            if (batch != null) {
                // isSynced 0 with a fresh rowVersion marks the batch row for syncing.
                batchDao.upsert(
                    batch.copy(
                        stok = batch.stok + (d.qty ?: 0.0),
                        isSynced = 0,
                        rowVersion = System.currentTimeMillis(),
                    )
                )
            }
        }
    } catch (e: Exception) {
        println("[BatchSync] Error kembalikanEfekVarianUnitBatch: ${e.message}")
    }
}

/** Batch baris penjualan: batch yang disebut, atau FEFO bila tanpa nomor batch (lokasi kosong = TK). */
private suspend fun batchBarisJual(batchDao: BatchStockDao, d: JualDetailEntity): BatchStockEntity? {
    // Without kodeBarang there is no batch to touch.
    val kode = d.kodeBarang ?: return null
    // A null or blank location falls back to "TK".
    val lokasi = d.lokasi?.takeIf { it.isNotBlank() } ?: "TK"
    return if (!d.noBatch.isNullOrBlank()) {
        batchDao.selectByBarcodeAndBatch(kode, d.noBatch!!, lokasi)
    } else {
        batchDao.selectFefo(kode, lokasi)
    }
}

/** Terapkan efek varian, unit & batch dari detail penjualan. */
suspend fun terapkanEfekVarianUnitBatch(db: KeikoDatabase, details: List<JualDetailEntity>) {
    // Variant stock drops by qty but never below zero, e.g. stok 3 and qty 5 give 0.
    try {
        val varianDao = db.barangVarianDao()
        val unitDao = db.barangUnitDao()
        val now = System.currentTimeMillis()
        // Kegagalan satu baris dilewati, baris lain tetap diproses
        details.filter { it.varianId != null }.forEach { d ->
            try {
                val varian = varianDao.selectById(d.varianId!!) ?: return@forEach
                varianDao.updateStok(varian.id, (varian.stok - (d.qty ?: 0.0)).coerceAtLeast(0.0), now)
            } catch (_: Exception) { }
        }
        details.filter { it.unitId != null }.forEach { d ->
            try {
                // A sold unit's stock is set to 0 outright, not reduced by qty.
                unitDao.updateStok(d.unitId!!, 0.0, now)
                unitDao.updateStatus(d.unitId!!, "TERJUAL")
            } catch (_: Exception) { }
        }
        // Sinkronkan stok barang dari jumlah stok varian
        details.filter { it.kodeBarang != null }.map { it.kodeBarang!! }.distinct().forEach { kode ->
            syncStockFromVariants(kodeBarang = kode, stockDao = db.stockDao(), varianDao = varianDao)
        }
    } catch (_: Exception) { }
    // Kurangi stok batch: batch yang disebut, atau FEFO bila tanpa nomor batch
    try {
        // Batch stock is reduced with the same zero floor, in its own try so earlier failures do
        // not stop it.
        val batchDao = db.batchStockDao()
        details.forEach { d ->
            val batch = batchBarisJual(batchDao, d)
            if (batch != null) {
                batchDao.upsert(
                    batch.copy(
                        stok = (batch.stok - (d.qty ?: 0.0)).coerceAtLeast(0.0),
                        isSynced = 0,
                        rowVersion = System.currentTimeMillis(),
                    )
                )
            }
        }
    } catch (e: Exception) {
        println("[BatchSync] Error terapkanEfekVarianUnitBatch: ${e.message}")
    }
}

/**
 * The status is set before responding, so the failure body is sent with it; the default is 400.
 */
suspend fun RoutingContext.respondGagal(message: String, status: HttpStatusCode = HttpStatusCode.BadRequest) {
    call.response.status(status)
    call.respond(BoPenjualanAksiResponse(false, message))
}
/**
 * A renamed wrapper that takes the context explicitly, avoiding a JVM clash with the extension.
 */
@JvmName("respondGagalDari")
internal suspend fun respondGagal(ctx: RoutingContext, message: String, status: HttpStatusCode = HttpStatusCode.BadRequest) =
    ctx.respondGagal(message, status)

// Email tenant dari query parameter, atau header X-User-Email bila tidak ada.
fun RoutingContext.emailDariCall(): String =
    (call.request.queryParameters["email"] ?: call.request.headers["X-User-Email"] ?: "").trim()
/**
 * Same renaming reason as respondGagalDari.
 */
@JvmName("emailDariCallDari")
internal fun emailDariCall(ctx: RoutingContext): String = ctx.emailDariCall()

/**
 * Returns null both for a blank body and for any read or decode failure, so callers cannot tell an
 * empty body from a malformed one.
 */
suspend inline fun <reified T> RoutingContext.bodyAtauDefault(): T? = try {
    call.receiveText().takeIf { it.isNotBlank() }?.let { boJson.decodeFromString<T>(it) }
} catch (_: Exception) { null }

/**
 * A null nilai becomes an empty string; if a kode repeats, the last row wins.
 */
suspend fun RoutingContext.settingMap(db: KeikoDatabase): Map<String, String> =
    db.settingTokoDao().selectAll().associate { it.kode to (it.nilai ?: "") }

fun Route.installBoPenjualanRoutes(registryService: RegistryService, baseDir: File) {
    SisaAwalStore(baseDir)
    // Every endpoint below is mounted under this prefix, and each handler is built with the shared
    // registryService.
    route("/api/bo/penjualan") {
        get("/init", BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x1(registryService))
        post("/settings", BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x2(registryService))
        get("/nomor-berikutnya", BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x3(registryService))
        get("/lookup-barang", BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x4(registryService))
        get("/riwayat", BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x5(registryService))
        get("/detail/{noTrx}", BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x6(registryService))
        post("/simpan", BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x7(registryService))
        get("/pending", BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x8(registryService))
        post("/pending/simpan", BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x9(registryService))
        post("/pending/hapus", BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x10(registryService))
        post("/abandon", BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x11(registryService))
        post("/verify-supervisor", BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x12(registryService))
        post("/perpanjang-member", BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x13(registryService))
        get("/so", BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x14(registryService))
        get("/so/{noOrder}", BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x15(registryService))
        post("/so/simpan", BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x16(registryService))
        post("/so/hapus", BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x17(registryService))
    }
}

/**
 * A random UUID string, so a nota id does not depend on any counter.
 */
internal fun uuidNota(): String = UUID.randomUUID().toString()

/**
 * A null customer gives null; missing saldo, limit and point become 0.0 through nBo.
 */
internal fun pelangganRef(c: CustomerEntity?): BoPenjualanCustomerRef? = c?.let {
    BoPenjualanCustomerRef(
        it.kode,
        it.nama,
        it.saldo.nBo(),
        it.limitPiutang.nBo(),
        it.point.nBo(),
        it.pointAwal,
        it.pointKonversi,
        it.pointExpired,
        it.pointExpired,
        it.nonPoint,
        it.tipeHarga,
        it.alamat,
        it.telepon,
    )
}

/** Best price untuk barang berdasarkan tipe harga pelanggan. */
internal suspend fun bestPriceUntuk(
    db: KeikoDatabase,
    barang: BoPenjualanBarang,
    multiPrices: List<BoPenjualanMultiPrice>,
    customer: CustomerEntity?,
    customerTypes: List<CustomerTypeEntity>,
): Double {
    // A customer with no price type gets the base price.
    val custType = customer?.tipeHarga?.trim()
    if (custType.isNullOrBlank()) return barang.harga

    // The type matches by name or by id, ignoring case.
    val tipeCust = customerTypes.firstOrNull {
        it.nama.equals(custType, ignoreCase = true) || it.id.equals(custType, ignoreCase = true)
    }
    // Tipe "Internal": pakai HPP + ongkos angkut
    val isInternal = tipeCust?.nama?.equals("Internal", ignoreCase = true) == true ||
        custType.equals("Internal", ignoreCase = true)
    // Internal customers pay cost plus freight, using lastHpp when positive and hpp otherwise. For
    // example, lastHpp 0, hpp 10000 and ongkos 500 give 10500; a non-positive sum falls through to
    // the next rule.
    if (isInternal) {
        val hpp = if (barang.lastHpp > 0.0) barang.lastHpp else barang.hpp
        val ongkos = barang.ongkosAngkut?.takeIf { it > 0.0 } ?: 0.0 // null atau tidak positif → 0
        val hargaInternal = hpp + ongkos
        if (hargaInternal > 0.0) return hargaInternal
    }
    // Cek harga customer per tipe dari master barang (nama tipe, lalu id tipe)
    if (tipeCust != null) {
        // The type's name is tried before its id; a non-positive price is ignored.
        val hargaCust = db.barangHargaCustomerDao().selectByBarangAndType(barang.kode, tipeCust.nama)
            ?: db.barangHargaCustomerDao().selectByBarangAndType(barang.kode, tipeCust.id)
        if (hargaCust != null && hargaCust.harga > 0.0) return hargaCust.harga
    }
    // Fallback: harga positif terendah dari multi-harga
    if (multiPrices.isNotEmpty()) {
        // Zero and null prices are dropped before taking the minimum, e.g. [12000, 0, null, 11000]
        // gives 11000.
        val minHarga = multiPrices.mapNotNull { it.harga?.takeIf { h -> h > 0.0 } }.minOrNull() ?: 0.0
        if (minHarga > 0.0) return minHarga
    }
    // Reached when no rule above produced a positive price.
    return barang.harga
}

/** Opsi harga barang: Standard (harga eceran) lalu harga per tipe pelanggan, urut harga menurun. */
internal suspend fun hargaOptionsUntuk(
    db: KeikoDatabase,
    barang: BoPenjualanBarang,
): List<BoPenjualanHargaOpsi> {
    val list = mutableListOf<BoPenjualanHargaOpsi>()
    // "Standard" is offered only when the base price is positive.
    if (barang.harga > 0.0) {
        list.add(BoPenjualanHargaOpsi("Standard", barang.harga))
    }
    // Tampilkan harga per tipe dari master barang, lewati label atau harga yang sudah ada
    try {
        val hargaCustList = db.barangHargaCustomerDao().selectByBarang(barang.kode)
        // Only positive prices are shown. The type is looked up by id, then by name, and the raw
        // customerTypeId becomes the label if neither is found.
        hargaCustList.filter { it.harga > 0.0 }.forEach { hc ->
            val custType = db.customerTypeDao().selectById(hc.customerTypeId)
                ?: db.customerTypeDao().selectByNama(hc.customerTypeId)
            val label = custType?.nama ?: hc.customerTypeId
            // A candidate is skipped if its label repeats or its price is within 0.01 of an
            // existing option, e.g. 15000.004 next to Standard 15000.
            if (list.none { it.label == label || abs(it.harga - hc.harga) < 0.01 }) {
                list.add(BoPenjualanHargaOpsi(label, hc.harga))
            }
        }
    } catch (_: Exception) { /* kegagalan membaca harga per tipe diabaikan */ }

    // Highest price comes first regardless of insertion order.
    return list.sortedByDescending { it.harga }
}

internal suspend fun hppBarisUntuk(
    db: KeikoDatabase,
    metodeHpp: MetodeHpp,
    barang: BoPenjualanBarang,
    lokasi: String,
): Double {
    // Falls back to a stock id made by plain concatenation, e.g. "BRG01" and "TK" give "BRG01TK".
    val stock = db.stockDao().selectByKodeDanLokasi(barang.kode, lokasi)
        ?: db.stockDao().selectById("${barang.kode}$lokasi")
    // hppTerpakai chooses among the item's hpp and the stock's hpp and lastHpp by method; with no
    // stock row both stock values are passed as null.
    return hppTerpakai(metodeHpp, barang.hpp, stock?.hpp, stock?.lastHpp)
}
