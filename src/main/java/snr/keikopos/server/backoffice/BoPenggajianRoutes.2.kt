package snr.keikopos.server.backoffice

import io.ktor.http.BadContentTypeFormatException
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readBuffer
import kotlinx.serialization.json.Json
import java.time.LocalDate
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService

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

internal suspend fun <T> bodyPenggajian(call: RoutingCall, parser: (String) -> T): T? {
    return try {
        val charset = try {
            call.request.contentCharset() ?: Charsets.UTF_8
        } catch (e: BadContentTypeFormatException) {
            throw BadRequestException("Illegal Content-Type format: ${call.request.headers[io.ktor.http.HttpHeaders.ContentType]}", e)
        }
        val bodyText = call.receive<ByteReadChannel>().readBuffer().readText(charset)
        if (bodyText.isBlank()) null else parser(bodyText)
    } catch (e: Exception) {
        null
    }
}

/** Email PB dari call; fallback ke field body jika kosong. */
internal fun emailPenggajian(call: RoutingCall, bodyEmail: String?): String {
    val headerEmail = call.emailPbDariCall()
    if (headerEmail.isNotBlank()) return headerEmail
    return bodyEmail.orEmpty().trim()
}

internal fun nomorGajiBaru(periode: String): String = "GJ-$periode-${System.currentTimeMillis()}"

internal fun nomorKasBonBaru(tanggal: String): String =
    "KB-$tanggal-${System.currentTimeMillis()}"

internal fun nomorBayarBaru(tanggal: String): String = "GB-$tanggal-${System.currentTimeMillis()}"

internal fun penggajianHariIni(): String = LocalDate.now().toString()
internal fun periodeSekarang(): String = LocalDate.now().let { "%04d-%02d".format(it.year, it.monthValue) }

/** Versi sync berikutnya (monotonic, diawali System.currentTimeMillis). */
internal fun versiBaru(lama: Long): Long = maxOf(System.currentTimeMillis(), lama + 1L)

// =====================================================================
//  Registrasi route
// =====================================================================

fun Route.installBoPenggajianRoutes(registryService: RegistryService) {
    route("/api/bo/penggajian") {

        // ── Datagrid awal ─────────────────────────────────────────────
        get("/init", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x1(registryService))

        // ── Gaji Karyawan ─────────────────────────────────────────────
        get("/gaji", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x2(registryService))
        post("/gaji/save", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x3(registryService))
        post("/gaji/hapus", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x4(registryService))
        post("/gaji/undelete/{id}", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x5(registryService))

        // ── Kasbon Karyawan ───────────────────────────────────────────
        get("/kasbon", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x6(registryService))
        post("/kasbon/save", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x7(registryService))
        post("/kasbon/hapus", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x8(registryService))
        post("/kasbon/undelete/{id}", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x9(registryService))

        // ── Pembayaran Kasbon ─────────────────────────────────────────
        get("/bayar", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x10(registryService))
        post("/bayar/save", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x11(registryService))
        post("/bayar/hapus", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x12(registryService))
        post("/bayar/undelete/{id}", BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x13(registryService))
    }
}

internal suspend fun tenant(registryService: RegistryService, email: String): KeikoDatabase? =
    registryService.getTenantDb(email.trim())
