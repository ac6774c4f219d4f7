/*
 * Serves the back-office stock-split API under /api/bo/pecah-stock and holds the helpers its
 * handlers share. Each route builds a fresh handler object from the RegistryService for every
 * request, passes it the routing context, and turns any thrown Exception into a 500 through
 * respondMessageError. The helpers produce seconds-precision timestamps, widen date-only strings
 * to day bounds, default a blank location to "TK", and build the next transaction number from the
 * per-prefix maximum. They also pick the active HPP per the hpp.metode setting and split a total
 * value into per-unit HPP across result rows.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.hpp.MetodeHpp
import snr.keikopos.shared.hpp.hppTerpakai

private const val PECAH_BATAS_PAGE_SIZE = 200

/**
 * Uses the same yyyy-MM-dd HH:mm:ss shape that the day-bound helpers return.
 */
internal fun pecahSekarang(): String =
    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

internal fun pecahMulaiHari(tanggal: String): String = when {
    // A blank input means no lower bound, so the earliest possible timestamp is used.
    tanggal.isBlank() -> "0000-01-01 00:00:00"
    // A 10-character yyyy-MM-dd value gets " 00:00:00" appended. Longer strings, assumed to
    // already carry a time, pass through unchanged.
    tanggal.length <= 10 -> "$tanggal 00:00:00"
    else -> tanggal
}

internal fun pecahAkhirHari(tanggal: String): String = when {
    tanggal.isBlank() -> "9999-12-31 23:59:59"
    tanggal.length <= 10 -> "$tanggal 23:59:59"
    else -> tanggal
}

/**
 * Null, empty or whitespace-only input becomes "TK". Any other value is returned trimmed.
 */
internal fun pecahLokasi(lokasi: String?): String = lokasi?.trim()?.takeIf { it.isNotBlank() } ?: "TK"

/**
 * Nomor transaksi pecah stock: 2 karakter terminal (dipad `'0'`) + `yyMMdd`
 * + urutan 4 digit. Urutan dilanjutkan dari nomor terbesar dengan prefix yang
 * sama di `PecahStockDao` (+1), mulai dari 1 bila belum ada.
 */
suspend fun nomorPecahStockBerikutnya(db: KeikoDatabase, terminalId: String): String {
    val hariIni = LocalDate.now()
    val yyMMdd = "%02d%02d%02d".format(hariIni.year % 100, hariIni.monthValue, hariIni.dayOfMonth)
    // A terminal id "7" becomes "70". Longer ids keep only their first two characters.
    val kodeTerminal = terminalId.take(2).padEnd(2, '0')
    val prefix = kodeTerminal + yyMMdd
    val maxExisting = db.pecahStockDao().getMaxNoTrxWithPrefix(prefix)
    // If the maximum is prefix+"0041", the suffix parses to 41 and the result is prefix+"0042". A
    // non-numeric suffix counts as 0, so the sequence restarts at 1.
    val nextSeq = if (maxExisting != null && maxExisting.length >= prefix.length + 4) {
        (maxExisting.substring(prefix.length).toIntOrNull() ?: 0) + 1
    } else {
        1
    }
    // padStart never truncates, so a sequence above 9999 yields a five-digit suffix.
    return prefix + nextSeq.toString().padStart(4, '0')
}

/**
 * HPP aktif barang di lokasi tertentu sesuai setelan `hpp.metode`. Baris stock
 * dicari per kode + lokasi; bila tidak ada, dicari lewat id gabungan
 * `kodeBarang + lokasi`.
 */
internal suspend fun pecahHppAktif(
    db: KeikoDatabase,
    kodeBarang: String,
    lokasi: String,
    hppMaster: Double?,
): Double? {
    // Null setting values become empty strings before MetodeHpp.dariKode reads "hpp.metode".
    val setelan = db.settingTokoDao().selectAll().associate { it.kode to (it.nilai ?: "") }
    val metode = MetodeHpp.dariKode(setelan["hpp.metode"])
    val stock = db.stockDao().selectByKodeDanLokasi(kodeBarang, lokasi)
    return if (stock != null) {
        hppTerpakai(metode, hppMaster, stock.hpp, stock.lastHpp)
    } else {
        // If this row is also missing, null hpp and lastHpp go to hppTerpakai, leaving only
        // hppMaster and the method to decide.
        val stockLegacy = db.stockDao().selectById(kodeBarang + lokasi)
        hppTerpakai(metode, hppMaster, stockLegacy?.hpp, stockLegacy?.lastHpp)
    }
}

/**
 * Membagi nilai total ke tiap hasil secara proporsional terhadap bobot
 * `qty × hargaMaster`; bila bobot itu nol dipakai bobot qty, lalu bobot rata.
 * Hasilnya HPP per unit tiap baris hasil (0 untuk qty ≤ 0).
 */
internal fun pecahAlokasiHpp(totalNilai: Double, hasil: List<BoPecahHasilInput>): List<Double> {
    if (hasil.isEmpty()) return emptyList()
    // Rows with qty 2 at price 10 and qty 1 at price 20 both weigh 20. A total of 100 then splits
    // 50/50, giving per-unit HPP of 25 and 50.
    val beratNilai = hasil.map { it.qty * it.hargaMaster }
    val totalBerat = beratNilai.sum()
    val berat = if (totalBerat > 0) beratNilai else {
        val beratQty = hasil.map { it.qty }
        if (beratQty.sum() > 0) beratQty else hasil.map { 1.0 }
    }
    val totalBeratFinal = berat.sum()
    if (totalBeratFinal <= 0) return hasil.map { 0.0 }
    // A row with qty ≤ 0 gets 0, and its weight's share of totalNilai is not passed on to the
    // other rows.
    return hasil.mapIndexed { i, h ->
        if (h.qty <= 0) 0.0
        else (totalNilai * (berat[i] / totalBeratFinal)) / h.qty
    }
}

/** Galat tak terduga pada rute pecah-stock: 500 dengan pesannya. */
internal suspend fun respondMessageError(call: ApplicationCall, e: Exception) =
    call.respond(HttpStatusCode.InternalServerError, BoAksiResponse(false, e.message ?: e::class.simpleName.orEmpty()))

fun Route.installBoPecahStockRoutes(registryService: RegistryService) {
    suspend fun tenant(email: String): KeikoDatabase? =
        registryService.getTenantDb(email.trim())

    route("/api/bo/pecah-stock") {

        get("/init") {
            try {
                // If the handler throws, the catch below sends the 500 in place of the handler's
                // own reply.
                BoPecahStockRoutesInstallBoPecahStockRoutesClosure1x1(registryService)(this)
            } catch (e: Exception) {
                respondMessageError(call, e)
            }
        }

        get("/lookup-barang") {
            try {
                BoPecahStockRoutesInstallBoPecahStockRoutesClosure1x2(registryService)(this)
            } catch (e: Exception) {
                respondMessageError(call, e)
            }
        }

        get("/riwayat") {
            try {
                handleBoPecahRiwayat(registryService)
            } catch (e: Exception) {
                respondMessageError(call, e)
            }
        }

        get("/detail/{noTrx}") {
            try {
                BoPecahDetailHandler(registryService)(this)
            } catch (e: Exception) {
                respondMessageError(call, e)
            }
        }

        post("/simpan") {
            try {
                BoPecahStockPostHandler(registryService).handle(this)
            } catch (e: Exception) {
                respondMessageError(call, e)
            }
        }

        post("/hapus") {
            try {
                BoPecahStockRoutesInstallBoPecahStockRoutesClosure1x6(registryService)(this)
            } catch (e: Exception) {
                respondMessageError(call, e)
            }
        }

        post("/undelete/{noTrx}") {
            try {
                BoPecahStockRoutesInstallBoPecahStockRoutesClosure1x7(registryService)(this)
            } catch (e: Exception) {
                respondMessageError(call, e)
            }
        }
    }
}
