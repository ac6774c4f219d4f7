/*
 * Serves the backoffice payroll HTTP API under one route prefix and holds helpers that its
 * handlers share. The payroll list handler works in a fixed order: it reads paging input, rejects
 * a blank email, resolves the tenant database for that email, counts the matching heads, and loads
 * one page of them. It then fetches each head's detail rows and converts nullable columns to plain
 * values before responding. Errors go through a helper that sets the status and returns an empty
 * envelope. Other helpers read a body as text for a caller-supplied parser, choose an email, and
 * build numbers, dates and sync versions from the clock.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readBuffer
import java.time.LocalDate
import kotlinx.serialization.json.Json
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService

// Lists payroll heads page by page, each with all of its detail rows.
private suspend fun RoutingContext.installBoPenggajianRoutesHandler(registryService: RegistryService) {
    val email = emailPbDariCall(call)
    val q = call.request.queryParameters["q"]?.trim().orEmpty()
    // A missing or non-numeric page falls back to 1, and smaller values are raised to 1, so page=0
    // or page=-3 both become 1.
    val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    // A missing or non-numeric pageSize falls back to 50 and is clamped to 1..200, so pageSize=500
    // becomes 200 and pageSize=0 becomes 1.
    val pageSize = (call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50).coerceIn(1, 200)

    // This check runs before any tenant lookup, so a blank email never reaches the registry.
    if (email.isBlank()) {
        gagal(page, pageSize, "email wajib diisi", HttpStatusCode.BadRequest)
        return
    }

    val db = tenant(registryService, email)
    // A null result means no store database exists for this email, which is answered with 404.
    if (db == null) {
        gagal(page, pageSize, "Database toko tidak ditemukan", HttpStatusCode.NotFound)
        return
    }

    // The total counts every head matching q rather than only this page, so the client can work
    // out how many pages there are.
    val total = db.gajiDao().hitungHeadPagedBo(q).toInt()
    // The offset skips the earlier pages, e.g. page 3 with pageSize 50 skips 100 heads.
    val heads = db.gajiDao().selectHeadPagedBo(q, pageSize, (page - 1) * pageSize)

    // One detail query runs for each head on the page, so a page of 200 heads costs 200 extra
    // queries.
    val rows = heads.map { h ->
        val details = db.gajiDao().selectDetailSemuaByNoTrx(h.noTrx).map { d ->
            BoPenggajianGajiDetailRow(
                id = d.id,
                idx = d.idx,
                tanggal = d.tanggal.orEmpty(),
                karyawanId = d.karyawanId.orEmpty(),
                namaKaryawan = d.namaKaryawan.orEmpty(),
                nik = d.nik.orEmpty(),
                npwp = d.npwp.orEmpty(),
                jabatan = d.jabatan.orEmpty(),
                gajiPokok = d.gajiPokok ?: 0.0,
                tunjangan = d.tunjangan ?: 0.0,
                potongan = d.potongan ?: 0.0,
                bruto = d.bruto ?: 0.0,
                pph21 = d.pph21 ?: 0.0,
                neto = d.neto ?: 0.0,
                dibayar = d.dibayar ?: 0.0,
                sisa = d.sisa ?: 0.0,
                keterangan = d.keterangan.orEmpty(),
                isDeleted = d.isDeleted,
            )
        }
        // Nullable text columns become empty strings and nullable amounts become 0.0 in both the
        // head and detail rows, so these fields reach the client without nulls.
        BoPenggajianGajiRow(
            id = h.id,
            noTrx = h.noTrx,
            periode = h.periode,
            tanggal = h.tanggal.orEmpty(),
            totalBruto = h.totalBruto ?: 0.0,
            totalTunjangan = h.totalTunjangan ?: 0.0,
            totalPotongan = h.totalPotongan ?: 0.0,
            totalPph = h.totalPph ?: 0.0,
            totalNeto = h.totalNeto ?: 0.0,
            totalDibayar = h.totalDibayar ?: 0.0,
            totalSisa = h.totalSisa ?: 0.0,
            statusBayar = h.statusBayar.orEmpty(),
            metodeBayar = h.metodeBayar.orEmpty(),
            bank = h.bank.orEmpty(),
            keterangan = h.keterangan.orEmpty(),
            userId = h.userId.orEmpty(),
            isDeleted = h.isDeleted,
            detail = details,
        )
    }

    // A page past the end gives empty items while total still reports the full match count.
    call.respond(
        BoPenggajianGajiListResponse(
            success = true,
            message = "",
            total = total,
            page = page,
            pageSize = pageSize,
            items = rows,
        )
    )
}

/**
 * The failure envelope has total 0 and no items but echoes the requested page and pageSize.
 */
private suspend fun RoutingContext.gagal(
    page: Int, pageSize: Int, message: String, status: HttpStatusCode,
) {
    // The status is set first because respond below is called without a status argument.
    call.response.status(status)
    call.respond(
        BoPenggajianGajiListResponse(
            success = false, message = message, total = 0,
            page = page, pageSize = pageSize, items = emptyList()
        )
    )
}

// =====================================================================
//  Backoffice Routes: Penggajian (server mode)
//
//  Endpoints:
//   GET  /init
//   GET  /gaji
//   POST /gaji/save
//   POST /gaji/hapus
//   POST /gaji/undelete/{id}
//   GET  /kasbon
//   POST /kasbon/save
//   POST /kasbon/hapus
//   POST /kasbon/undelete/{id}
//   GET  /bayar
//   POST /bayar/save
//   POST /bayar/hapus
//   POST /bayar/undelete/{id}
// =====================================================================

private const val PENGAJIAN_BATAS_PAGE_SIZE = 200

// =====================================================================
//  Body parser — null bila body kosong atau gagal dibaca/diparse.
// =====================================================================

internal val boPenggajianJson = Json { ignoreUnknownKeys = true }

/**
 * Reads the whole body as text in the request charset, defaulting to UTF-8, and passes non-blank
 * text to the parser; a blank body returns null without calling it.
 */
internal suspend fun <T> bodyPenggajian(call: RoutingCall, parser: (String) -> T): T? {
    return try {
        val charset = try {
            call.request.contentCharset() ?: Charsets.UTF_8
        } catch (e: BadContentTypeFormatException) {
            // The outer catch also catches this exception, so a malformed Content-Type ends as
            // null rather than a 400.
            throw BadRequestException("Illegal Content-Type format: ${call.request.headers[io.ktor.http.HttpHeaders.ContentType]}", e)
        }
        // The body is consumed here, so the call cannot be received again afterwards.
        val bodyText = call.receive<ByteReadChannel>().readBuffer().readText(charset)
        if (bodyText.isBlank()) null else parser(bodyText)
    } catch (e: Exception) {
        null
    }
}

/** Email PB dari call; fallback ke field body jika kosong. */
internal fun emailPenggajian(call: RoutingCall, bodyEmail: String?): String {
    // A non-blank email from the call wins, and only the body email path is trimmed here.
    val headerEmail = call.emailPbDariCall()
    if (headerEmail.isNotBlank()) return headerEmail
    return bodyEmail.orEmpty().trim()
}

/**
 * Numbers join a prefix, the given text and the current epoch millis, so two calls with the same
 * input in the same millisecond produce the same number.
 */
internal fun nomorGajiBaru(periode: String): String = "GJ-$periode-${System.currentTimeMillis()}"

internal fun nomorKasBonBaru(tanggal: String): String =
    "KB-$tanggal-${System.currentTimeMillis()}"

internal fun nomorBayarBaru(tanggal: String): String = "GB-$tanggal-${System.currentTimeMillis()}"

/**
 * Gives ISO yyyy-MM-dd in the server's default time zone.
 */
internal fun penggajianHariIni(): String = LocalDate.now().toString()
/**
 * Year and month are zero-padded to four and two digits, e.g. year 7, month 3 gives 0007-03.
 */
internal fun periodeSekarang(): String = LocalDate.now().let { "%04d-%02d".format(it.year, it.monthValue) }

/** Versi sync berikutnya (monotonic, diawali System.currentTimeMillis). */
internal fun versiBaru(lama: Long): Long = maxOf(System.currentTimeMillis(), lama + 1L)

// =====================================================================
//  Registrasi route
// =====================================================================

fun Route.installBoPenggajianRoutes(registryService: RegistryService) {
    // Every endpoint below shares this prefix and the same registryService instance.
    route("/api/bo/penggajian") {

        // ── Datagrid awal ─────────────────────────────────────────────
        get("/init", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x1(registryService))

        // ── Gaji Karyawan ─────────────────────────────────────────────
        get("/gaji") { installBoPenggajianRoutesHandler(registryService) }
        post("/gaji/save") { simpanGajiRoute(registryService) }
        post("/gaji/hapus", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x4(registryService))
        post("/gaji/undelete/{id}", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x5(registryService))

        // ── Kasbon Karyawan ───────────────────────────────────────────
        get("/kasbon") { handleKasBonList(registryService, ::tenant) }
        post("/kasbon/save") { simpanKasBon(registryService) }
        post("/kasbon/hapus", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x8(registryService))
        post("/kasbon/undelete/{id}", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x9(registryService))

        // ── Pembayaran Kasbon ─────────────────────────────────────────
        get("/bayar") { respondBayarList(registryService) }
        post("/bayar/save") { bayarGaji(registryService) }
        post("/bayar/hapus", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x12(registryService))
        post("/bayar/undelete/{id}", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x13(registryService))
    }
}

/**
 * The email is trimmed before lookup, so surrounding spaces resolve to the same tenant.
 */
internal suspend fun tenant(registryService: RegistryService, email: String): KeikoDatabase? =
    registryService.getTenantDb(email.trim())
