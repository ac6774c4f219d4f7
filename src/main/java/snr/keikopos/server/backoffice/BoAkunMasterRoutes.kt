/*
 * Builds account codes by joining a numeric header id with a four-digit suffix, and picks the next
 * unused suffix for a header by scanning stored accounts. It also mounts the back-office
 * master-data endpoints under /api/bo/master, each handled by its own handler object. Every
 * handler except the connected-coa delete handler is given the RegistryService. The helpers at the
 * end clamp paging parameters and produce version stamps.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.AkunDao
import snr.keikopos.server.RegistryService

/**
 * Rakit kodeAkun = "{headerId}{suffix4}".
 *  - headerId "1401" + suffix "1000" → "14011000"
 *  - headerId "1100" + suffix "1000" → "11001000"
 *  - headerId "1000" + suffix "1000" → "10001000"
 */
fun kodeAkunDari(headerId: Int, suffix: String): String {
    // Keeps only the leading run of digits, so " 12a3" becomes "12" and a suffix starting with a
    // non-digit becomes empty.
    val s = suffix.trim().takeWhile { it.isDigit() }
    // Keeps at most four digits and left-pads with zeros: "7" gives "0007" and "123456" gives
    // "1234".
    val bersih = s.take(4).padStart(4, '0')
    return "$headerId$bersih"
}

/**
 * Cari suffix 4-digit berikutnya untuk sebuah headerId hanya berdasarkan urutan
 * angka (bukan range angka). Suffix pertama = "1001", lalu "1002", ...
 * kalau suffix sudah ada sampai "1009" maka suffix berikutnya "1010", dst.
 */
suspend fun suffixBerikutnya(dao: AkunDao, headerId: Int): String {
    val prefix = headerId.toString()
    // Every account row is loaded and filtered in memory.
    val semua = dao.selectAllList()
    val tertinggi = semua
        .asSequence()
        .filter { it.isDeleted == 0 && it.kodeAkun.startsWith(prefix) }
        .mapNotNull { k ->
            val sisa = k.kodeAkun.drop(prefix.length)
            // Only a remainder of exactly four digits counts, so for prefix "1" the code
            // "14011000" leaves "4011000" and is ignored.
            if (sisa.length == 4 && sisa.all { it.isDigit() }) sisa.toIntOrNull() else null
        }
        .maxOrNull()
    // With no matching code this gives 1001; a highest suffix of 1009 gives 1010.
    val berikut = (tertinggi ?: 1000) + 1
    // Keeps the result at 1001 or above, so an existing suffix "0005" still yields "1001".
    return berikut.coerceAtLeast(1001).toString().padStart(4, '0')
}

fun Route.installBoAkunMasterRoutes(registryService: RegistryService) {
    route("/api/bo/master") {
        // ── Akun Header ──
        get("/akun-header", BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x1(registryService))

        // ── Akun Suffix ──
        get("/akun-suffix", BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x2(registryService))

        get("/coa", BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x3(registryService))
        post("/coa/save", BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x4(registryService))
        post("/coa/hapus", BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x5(registryService))
        get("/connected-coa", BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x6(registryService))
        post("/connected-coa/save", BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x7(registryService))
        post("/connected-coa/hapus", BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x8())
        get("/biaya", BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x9(registryService))
        post("/biaya/save", BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x10(registryService))
        post("/biaya/hapus", BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x11(registryService))
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Helpers
// ─────────────────────────────────────────────────────────────────────────────

internal fun nomorHalaman(param: String?): Long = (param?.toLongOrNull() ?: 1L).coerceAtLeast(1L)

/**
 * A missing or non-numeric value gives 50, and "500" is clamped to 200.
 */
internal fun batasHalaman(param: String?): Long = (param?.toLongOrNull() ?: 50L).coerceIn(1L, 200L)

/**
 * The result is strictly greater than lama: it is the current time in milliseconds, or lama + 1
 * when the clock is not ahead of lama.
 */
internal fun versiBaru(lama: Long?): Long = maxOf(System.currentTimeMillis(), (lama ?: 0L) + 1L)
