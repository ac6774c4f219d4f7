/*
 * Holds the shared logic behind the back-office purchase API under /api/bo/pembelian. It reads
 * JSON bodies, fuzzy-matches invoice item names to master names, numbers purchase notes, and
 * derives due dates and payment labels. It also applies the side effects of saving, removing or
 * restoring a purchase: adding or subtracting variant and batch stock, tombstoning and restoring
 * units, and recomputing a supplier's debt balance. Every handler receives the RegistryService,
 * which resolves the tenant database from the caller's email. The stock and unit helpers print
 * their failures and swallow them, so a failed side effect never aborts the caller.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.serialization.json.Json

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.tandaiUnitBatal
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.saldo.SaldoHutangSupplier

// ──────────────────────────────────────────────────────────────────
// Konstanta & Helper Umum
// ──────────────────────────────────────────────────────────────────
internal val boPbJson = Json { ignoreUnknownKeys = true }
/**
 * Null becomes 0.0, so arithmetic on optional quantities and prices needs no null checks.
 */
internal fun Double?.nPb() = this ?: 0.0
/**
 * The extension above compiles to the same JVM signature as this function (one Double? in, Double
 * out), so this one needs a distinct JVM name to compile.
 */
@JvmName("nPbNullable")
internal fun nPb(v: Double?): Double = v ?: 0.0
/**
 * Scales by 100, rounds and scales back. For example, 3.14159 becomes 314.159, rounds to 314 and
 * ends as 3.14. kotlin.math.round sends ties to even, so 0.125 (exactly 12.5 after scaling) gives
 * 0.12.
 */
internal fun boPbRound2(v: Double) = kotlin.math.round(v * 100.0) / 100.0

// Skor kedekatan nama (fuzzy) faktur↔master: 100 = persis; kalau salah satu
// memuat yang lain skor 70..100; selain itu skor parsial dari banyaknya
// bigram bersama (maks 60).
internal fun skorFuzzyNamaPb(faktur: String, master: String): Int {
    // Both names are trimmed, lowercased and have whitespace runs collapsed, so case and spacing
    // never change the score.
    val a = faktur.trim().lowercase().replace(Regex("\\s+"), " ")
    val b = master.trim().lowercase().replace(Regex("\\s+"), " ")
    if (a.isBlank() || b.isBlank()) return 0
    if (a == b) return 100
    if (a.contains(b) || b.contains(a)) {
        // The ratio is invoice length over master length, capped at 1. For invoice "kopi" (4)
        // inside master "kopi susu" (9): 4/9 ≈ 0.44, so the score is 70 + 13 = 83. If the invoice
        // name is the longer one, the ratio clamps to 1 and the score is 100 even though the names
        // differ.
        val rasio = (a.length.toDouble() / b.length).coerceIn(0.0, 1.0)
        return (70 + rasio * 30).toInt() // 70..100
    }
    return commonBigramsPb(a, b)
}

/**
 * Scores the shared distinct bigrams against the smaller set, scaled to 60. For "gula" {gu,ul,la}
 * and "gulo" {gu,ul,lo}, 2 of 3 are shared, giving 40. Identical bigram sets still score only 60.
 */
private fun commonBigramsPb(a: String, b: String): Int {
    val ba = bigramsPb(a); val bb = bigramsPb(b)
    if (ba.isEmpty() || bb.isEmpty()) return 0
    val common = ba.intersect(bb).size
    val denom = minOf(ba.size, bb.size)
    return ((common.toDouble() / denom) * 60).toInt() // parsial <= 60
}

/**
 * Bigrams are collected into a set, so repeats count once. A one-character string becomes a set
 * holding itself, so it matches only an identical single-character string.
 */
private fun bigramsPb(s: String): Set<String> {
    if (s.length < 2) return setOf(s)
    return (1 until s.length).map { s.substring(it - 1, it + 1) }.toSet()
}

// Ekstrak nama barang bersih dari teks mentah faktur: buang teks dalam
// tanda kurung/kurung-siku, lalu kalau masih ada token berisi digit/titik
// (kode yang nempel di DEPAN nama, mis. "703.01", "173D", "55.01") ambil
// token SETELAH yang terakhir; kalau hasilnya kosong pakai teks yang sudah
// dibersihkan.
internal fun extractCleanNamaPb(rawNama: String): String {
    var s = rawNama.trim()
    // Removes each bracketed span non-greedily. Either closing character ends a span, so "Kopi
    // (500g] Susu" also loses "(500g]". The double space left behind is absorbed by the split
    // below.
    s = s.replace(Regex("[\\(\\[].*?[\\)\\]]"), "").trim()
    val tokens = s.split(Regex("\\s+")).filter { it.isNotBlank() }
    // Finds the last token containing any digit or a dot. "703.01 Kopi Susu" yields "Kopi Susu".
    // If that token is the final one, as in "Kopi 500g", the whole cleaned text is kept, because
    // nothing follows it.
    val idxCode = tokens.indexOfLast { Regex("[\\d.]").containsMatchIn(it) }
    val setelahKode = if (idxCode >= 0 && idxCode < tokens.size - 1)
        tokens.drop(idxCode + 1).joinToString(" ") else s
    return setelahKode.ifBlank { s }
}

/**
 * Reads the date from the system clock in the default time zone. LocalDate.toString gives ISO
 * order.
 */
private fun boPbHariIni(): String = LocalDate.now().toString() // "YYYY-MM-DD"
/**
 * Second-precision local timestamp from the system clock.
 */
internal fun boPbSekarang(): String = LocalDateTime.now().format(
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/** Email user dari query `email`, kalau tidak ada dari header `X-User-Email`. */
fun emailPbDariCall(call: io.ktor.server.application.ApplicationCall): String =
    (call.request.queryParameters["email"]
        ?: call.request.headers["X-User-Email"]
        ?: "").trim()

/**
 * Delegates to the call-based version. Only a missing query parameter falls through to the header;
 * an empty `email` parameter yields an empty result without the header being read.
 */
fun RoutingCall.emailPbDariCall(): String = emailPbDariCall(this)

/** Baca body JSON; body kosong atau gagal dibaca/di-parse → null. */
internal suspend inline fun <reified T> bodyPbAtauDefault(call: RoutingCall): T? = try {
    val teks = call.receiveText()
    if (teks.isBlank()) null else boPbJson.decodeFromString<T>(teks)
} catch (e: Exception) { null }

/** Label metode bayar beli yang disepakati (Tunai/Hutang/BG/Non-Tunai). */
internal fun labelMetodeBayarBeliPb(metode: String?): String? {
    // Trimming and lowercasing apply only for matching. Unknown values come back exactly as
    // passed, untrimmed. "Kredit " maps to "Hutang", and a whitespace-only value maps to "Tunai".
    val m = metode?.trim()?.lowercase()
    return when (m) {
        null, "" -> "Tunai"
        "tunai" -> "Tunai"
        "kredit" -> "Hutang"
        "non-tunai", "non_tunai", "non tunai" -> "Non-Tunai"
        "bg" -> "BG"
        else -> metode // nilai lain apa adanya
    }
}

/** jTempo (jatuh tempo, "YYYY-MM-DD") dari tanggal nota + hariTempo;
 *  tanggal nota tak valid → dihitung dari hari ini. */
internal fun jTempoDariTanggalNotaPb(tanggalNota: String, hariTempo: Int): String {
    // Only the first ten characters are parsed, so a date-time string still works. The days are
    // added as given; with hariTempo 30 the due date is 30 days after the note date, and a
    // negative value moves it earlier.
    val d = runCatching { LocalDate.parse(tanggalNota.trim().take(10)) }.getOrNull()
        ?: LocalDate.now()
    return d.plusDays(hariTempo.toLong()).toString()
}

/** Auto-number nota beli: `terminalId.take(2)` (di-pad '0') + `yymmdd` +
 *  urutan 4-digit (naik per prefix yang sama). */
internal suspend fun nomorNotaBeliBerikutnya(db: KeikoDatabase, terminalId: String): String {
    val today = LocalDate.now()
    val yymmdd = String.format("%02d%02d%02d", today.year % 100, today.monthValue, today.dayOfMonth)
    // The terminal part is always two characters: "7" becomes "70" and an empty id becomes "00".
    // Followed by yymmdd, the prefix is eight characters.
    val prefix = terminalId.take(2).padEnd(2, '0') + yymmdd
    val max = db.beliDao().getMaxNoTrxWithPrefix(prefix)
    // Everything after the prefix of the highest existing number is parsed and incremented. If
    // that maximum ends in "0041", the next number ends in "0042". A missing maximum, one too
    // short, or a non-numeric tail restarts at 0001. Above 9999 the sequence simply grows to five
    // digits.
    val seq = if (max == null || max.length < prefix.length + 4) 1
    else (max.substring(prefix.length).toIntOrNull() ?: 0) + 1
    return prefix + seq.toString().padStart(4, '0')
}

/** Hitung ulang sisa hutang nota & saldo hutang supplier lalu simpan ke
 *  master supplier. Supplier dicari lewat id, lalu lewat kode. */
suspend fun perbaruiSaldoSupplier(db: KeikoDatabase, email: String, kodeSupplier: String?) {
    // A blank or absent supplier code does nothing. A supplier found neither by id nor by kode is
    // silently skipped.
    val kode = kodeSupplier?.trim().orEmpty()
    if (kode.isEmpty()) return
    val supplier = db.supplierDao().selectById(kode) ?: db.supplierDao().selectByKode(kode) ?: return
    // All three totals are summed per supplier kode by the DAO. Only the outstanding-note total is
    // also stored as kurangBayar.
    val totalSisaHutang = db.beliDao().sumSisaHutangBySupplier(supplier.kode).toDouble()
    val saldoAwal = supplier.saldoAwal
    val totalBayar = db.beliDao().sumBayarNonNotaBySupplier(supplier.kode).toDouble()
    val totalRetur = db.beliDao().sumReturNonNotaBySupplier(supplier.kode).toDouble()
    val newSaldo = SaldoHutangSupplier.saldoHutangTurunan(
        saldoAwal,
        totalSisaHutang,
        totalBayar,
        totalRetur,
    )
    // rowVersion stays strictly above the previous value even if the clock is behind it. The sync
    // flag depends on the caller's email.
    db.supplierDao().upsert(supplier.copy(
        kurangBayar = totalSisaHutang,
        saldo = newSaldo,
        isSynced = RegistryService.isSyncedMasukHost(email),
        rowVersion = maxOf(System.currentTimeMillis(), supplier.rowVersion + 1),
    ))
}

/** Terapkan stok varian & batch dari detail `Beli` — 2 blok try-catch
 *  independen (varian, batch). */
suspend fun terapkanStokVarianBatchBeli(db: KeikoDatabase, details: List<BeliDetailEntity>) {
    // Variants and batches sit in separate try blocks, so a variant failure still lets batch stock
    // be applied.
    try {
        val varianDao = db.barangVarianDao()
        val now = System.currentTimeMillis()
        // Only lines with a varianId are applied, and a variant not found locally is skipped. A
        // null qty adds 0.
        details.filter { it.varianId != null }.forEach { d ->
            val local = varianDao.selectById(d.varianId!!)
            if (local != null) {
                // Beli TAMBAH stok varian
                varianDao.updateStok(local.id, local.stok + (d.qty ?: 0.0), now)
            }
        }
        // Item stock is re-derived once per distinct kodeBarang. This runs after all variant
        // updates so it sees the new totals.
        details.mapNotNull { it.kodeBarang }.distinct().forEach { kb ->
            syncStockFromVariants(kb, db.stockDao(), varianDao = varianDao)
        }
    } catch (e: Exception) { println("[Beli][varian] gagal terapkan stok: ${e.message}") }

    try {
        val batchDao = db.batchStockDao()
        details.filter { it.kodeBarang != null && !it.noBatch.isNullOrBlank() }.forEach { d ->
            val lokasi = d.lokasi?.takeIf { it.isNotBlank() } ?: "TK"
            val existing = batchDao.selectByBarcodeAndBatch(d.kodeBarang!!, d.noBatch!!, lokasi)
            if (existing != null) {
                val hppLama = existing.hpp
                val stokLama = existing.stok
                val qtyBaru = d.qty ?: 0.0
                val hppBaru = d.hpp ?: 0.0
                val stokBaru = stokLama + qtyBaru
                // Weighted average HPP. Stock 10 at 1000 plus 5 bought at 1300 gives (10000 +
                // 6500) / 15 = 1100. When resulting stock is not positive, the old HPP is kept and
                // no division by zero happens. tglExpired on an existing batch is not updated.
                val hppRataRata = if (stokBaru > 0) ((stokLama * hppLama) + (qtyBaru * hppBaru)) / stokBaru else hppLama
                batchDao.upsert(existing.copy(
                    stok = stokBaru,
                    hpp = hppRataRata,
                    rowVersion = System.currentTimeMillis(),
                    isSynced = 0,
                ))
            } else {
                // The new batch id is kodeBarang, noBatch and lokasi joined by underscores.
                batchDao.upsert(BatchStockEntity(
                    id = "${d.kodeBarang}_${d.noBatch}_$lokasi",
                    kodeBarang = d.kodeBarang!!,
                    noBatch = d.noBatch!!,
                    lokasi = lokasi,
                    tglExpired = d.tglExpired,
                    stok = d.qty ?: 0.0,
                    hpp = d.hpp ?: 0.0,
                    rowVersion = System.currentTimeMillis(),
                    isSynced = 0,
                ))
            }
        }
    } catch (e: Exception) { println("[Beli][batch] gagal terapkan stok: ${e.message}") }
}

/** Kebalikan `terapkanStokVarianBatchBeli`: kurangi stok varian & batch
 *  sebesar qty detail (tidak di bawah 0); HPP batch tidak diubah. */
suspend fun kembalikanStokVarianBatchBeli(db: KeikoDatabase, details: List<BeliDetailEntity>) {
    try {
        val varianDao = db.barangVarianDao()
        val now = System.currentTimeMillis()
        details.filter { it.varianId != null }.forEach { d ->
            val local = varianDao.selectById(d.varianId!!)
            if (local != null) {
                // Stock is clamped at 0, so removing more than is held leaves zero rather than a
                // negative value.
                varianDao.updateStok(local.id, (local.stok - (d.qty ?: 0.0)).coerceAtLeast(0.0), now)
            }
        }
        details.mapNotNull { it.kodeBarang }.distinct().forEach { kb ->
            syncStockFromVariants(kb, db.stockDao(), varianDao = varianDao)
        }
    } catch (e: Exception) { println("[Beli][varian] gagal kembalikan stok: ${e.message}") }
    try {
        val batchDao = db.batchStockDao()
        details.filter { it.kodeBarang != null && !it.noBatch.isNullOrBlank() }.forEach { d ->
            val lokasi = d.lokasi?.takeIf { it.isNotBlank() } ?: "TK"
            // A batch not found is skipped. HPP is left untouched, unlike when purchase stock is
            // applied.
            val existing = batchDao.selectByBarcodeAndBatch(d.kodeBarang!!, d.noBatch!!, lokasi) ?: return@forEach
            batchDao.upsert(existing.copy(
                stok = (existing.stok - (d.qty ?: 0.0)).coerceAtLeast(0.0),
                rowVersion = System.currentTimeMillis(),
                isSynced = 0,
            ))
        }
    } catch (e: Exception) { println("[Beli][batch] gagal kembalikan stok: ${e.message}") }
}

/** Tandai BATAL `BarangUnit` milik Beli: unit TERSEDIA yang dibuat Beli ini
 *  (`noTrxBeli` = noTrx), dan — kalau `noDo` terisi dan Beli dengan `noDo`
 *  itu tidak lebih dari satu (`countByNoDo` ≤ 1) — unit TERSEDIA tanpa
 *  `noTrxBeli` yang terkait `noDo` tsb. Satu cap waktu untuk semua unit. */
suspend fun tombstoneUnitBeli(db: KeikoDatabase, noTrx: String, noDo: String?) {
    try {
        val unitDao = db.barangUnitDao()
        // One timestamp marks every unit cancelled in this call.
        val nowBatal = System.currentTimeMillis()
        // Target (a): unit TERSEDIA yang dibuat Beli ini.
        val listUnitPembelian = unitDao.selectByNoTrxBeli(noTrx)
        // Only units in status TERSEDIA are cancelled; units in any other status stay as they are.
        listUnitPembelian.filter { it.status == "TERSEDIA" }.forEach { u ->
            unitDao.upsert(u.tandaiUnitBatal(nowBatal))
        }
        // Target (b): unit TERSEDIA yang terkait via `noDo`, hanya kalau tidak
        // ada Beli lain dengan `noDo` yang sama.
        if (!noDo.isNullOrBlank() && db.beliDao().countByNoDo(noDo) <= 1) {
            // The limit of one holds whether this purchase row still exists (count 1) or was
            // already removed (count 0), so the call can run before or after deletion.
            unitDao.selectByNoDo(noDo)
                .filter { it.noTrxBeli == null && it.status == "TERSEDIA" }
                .forEach { unitDao.upsert(it.tandaiUnitBatal(nowBatal)) }
        }
    } catch (e: Exception) {
        println("Beli hapus: gagal membersihkan BarangUnit: ${e.message}")
    }
}

/** Pulihkan `BarangUnit` milik Beli yang ter-tombstone (`isDeleted=1`).
 *  Barcode dikembalikan ke bentuk aslinya (bagian sebelum `#BATAL-`) kalau
 *  tidak ada unit lain yang memakai barcode itu; kalau ada (atau pengecekan
 *  gagal dibaca sebagai ada), barcode dibiarkan. */
suspend fun pulihkanUnitBeli(db: KeikoDatabase, noTrx: String) {
    try {
        val unitDao = db.barangUnitDao()
        val nowUnit = System.currentTimeMillis()
        // Deleted rows must be included, because only tombstoned units (isDeleted = 1) are
        // restored.
        unitDao.selectByNoTrxBeliIncludeDeleted(noTrx).filter { it.isDeleted == 1 }.forEach { u ->
            val barcodeAsli = u.barcode?.substringBefore("#BATAL-")?.trim()
            val bentrok = barcodeAsli?.takeIf { it.isNotBlank() }
                ?.let { runCatching { unitDao.selectByBarcode(it) }.getOrNull() }
            // If a unit already holds the original barcode, or the original is blank, the current
            // barcode stays.
            val barcodeFinal = if (bentrok == null) (barcodeAsli?.takeIf { it.isNotBlank() } ?: u.barcode)
            else u.barcode
            // isSynced 0 flags the row for sync, and rowVersion always rises above its previous
            // value.
            unitDao.upsert(u.copy(
                isDeleted = 0,
                barcode = barcodeFinal,
                rowVersion = maxOf(nowUnit, u.rowVersion + 1),
                isSynced = 0,
            ))
        }
    } catch (e: Exception) {
        println("Beli pulihkan: gagal memulihkan BarangUnit: ${e.message}")
    }
}

// ──────────────────────────────────────────────────────────────────
// Route registration
// ──────────────────────────────────────────────────────────────────
fun Route.installBoPembelianRoutes(registryService: RegistryService) {
    // Every endpoint sits under this prefix and shares the same RegistryService.
    route("/api/bo/pembelian") {
        get("/init", BoPembelianRoutesInstallBoPembelianRoutesClosure1x1(registryService))
        get("/nomor-berikutnya", BoPembelianRoutesInstallBoPembelianRoutesClosure1x2(registryService))
        get("/lookup-barang", BoPembelianRoutesInstallBoPembelianRoutesClosure1x3(registryService))
        post("/resolve-faktur", BoPembelianRoutesInstallBoPembelianRoutesClosure1x4(registryService))
        get("/uang-muka", BoPembelianRoutesInstallBoPembelianRoutesClosure1x5(registryService))
        get("/riwayat", BoPembelianRoutesInstallBoPembelianRoutesClosure1x6(registryService))
        get("/detail/{noTrx}", BoPembelianRoutesInstallBoPembelianRoutesClosure1x7(registryService))
        post("/simpan", BoPembelianRoutesInstallBoPembelianRoutesClosure1x8(registryService))
        get("/temp") { respondBoPembelianTempList(registryService) }
        post("/temp/simpan", BoPembelianRoutesInstallBoPembelianRoutesClosure1x10(registryService))
        post("/temp/hapus", BoPembelianRoutesInstallBoPembelianRoutesClosure1x11(registryService))
        post("/expedisi/simpan", BoPembelianRoutesInstallBoPembelianRoutesClosure1x12(registryService))
    }
}

// ──────────────────────────────────────────────────────────────────
// Helper Response
// ──────────────────────────────────────────────────────────────────
internal suspend fun tenantDbPb(registryService: RegistryService, email: String): KeikoDatabase? =
    registryService.getTenantDb(email.trim())

/**
 * The status is set before the body is sent. The body is always BoAksiResponse with false and the
 * message, and the default status is 400.
 */
internal suspend fun RoutingContext.gagalPb(message: String, status: HttpStatusCode = HttpStatusCode.BadRequest) {
    call.response.status(status)
    call.respond(BoAksiResponse(false, message))
}
/**
 * The extension above has the same JVM signature (RoutingContext first), so this delegating
 * function needs its own JVM name.
 */
@JvmName("gagalPbDari")
internal suspend fun gagalPb(ctx: RoutingContext, message: String, status: HttpStatusCode = HttpStatusCode.BadRequest) =
    ctx.gagalPb(message, status)
