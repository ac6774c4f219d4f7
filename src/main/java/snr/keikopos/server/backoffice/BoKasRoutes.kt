package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService

// Route Back-Office -- Kas: kas masuk, kas keluar, bon.
// Parameter email tenant dibawa sebagai query param/body, resolusi via RegistryService.

fun Route.installBoKasRoutes(registryService: RegistryService) {
    // Batas rentang tanggal bila filter dari/sampai tidak diisi
    val DARI_MIN = "0000-01-01"
    // As text, these bounds sort before and after any real yyyy-MM-dd date, so an empty filter
    // side leaves that side open.
    val SAMPAI_MAX = "9999-99-99"

    // Trims the email before the lookup and returns null when the registry has no database for
    // that tenant.
    suspend fun tenant(email: String): KeikoDatabase? =
        registryService.getTenantDb(email.trim())

    route("/api/bo/kas") {

        // Kas Masuk: daftar dengan filter q/dari/sampai dan paging
        get("/masuk") {
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val db = tenant(email)
            // Every handler here first resolves the tenant and stops with 404 when there is none.
            if (db == null) {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return@get
            }
            val q = call.request.queryParameters["q"]?.trim() ?: ""
            val dari = call.request.queryParameters["dari"]?.trim()?.takeIf { it.isNotEmpty() } ?: DARI_MIN
            val sampai = call.request.queryParameters["sampai"]?.trim()?.takeIf { it.isNotEmpty() } ?: SAMPAI_MAX
            // Bad or missing paging values fall back to defaults and are then clamped: page below
            // 1 becomes 1, and pageSize is kept within 1..200, so pageSize=500 becomes 200. For
            // page=3 and pageSize=20, offset is (3-1)*20 = 40.
            val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            val pageSize = (call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20).coerceIn(1, 200)
            val offset = (page - 1) * pageSize
            val items = db.kasMasukDao().selectPaged(q, dari, sampai, pageSize, offset)
            // The total counts the whole filtered set rather than just this page, so the client
            // can work out the page count.
            val total = db.kasMasukDao().countFiltered(q, dari, sampai)
            call.respond(
                BoKasListResponse(
                    total = total,
                    page = page,
                    pageSize = pageSize,
                    items = items.map {
                        BoKasItem(
                            it.id, it.noTrx, it.tanggal, it.kodeAkun, it.jumlah,
                            it.keterangan, it.userId, it.lokasi, it.isDeleted
                        )
                    }
                )
            )
        }
        // The other endpoints are handled by objects built with registryService; the /keluar list
        // handler also receives the two date bounds.
        post("/masuk/save", BoKasRoutesInstallBoKasRoutesClosure1x2(registryService))
        post("/masuk/hapus", BoKasRoutesInstallBoKasRoutesClosure1x3(registryService))
        post("/masuk/undelete/{id}", BoKasRoutesInstallBoKasRoutesClosure1x4(registryService))

        get("/keluar", BoKasRoutesInstallBoKasRoutesClosure1x5(DARI_MIN, SAMPAI_MAX, registryService))
        post("/keluar/save", BoKasRoutesInstallBoKasRoutesClosure1x6(registryService))
        post("/keluar/hapus", BoKasRoutesInstallBoKasRoutesClosure1x7(registryService))
        post("/keluar/undelete/{id}", BoKasRoutesInstallBoKasRoutesClosure1x8(registryService))

        get("/bon", BoKasRoutesInstallBoKasRoutesClosure1x9(registryService))
    }
}

/**
 * Nomor transaksi: prefix + yyMMdd + urutan 4 digit, melanjutkan urutan dari nomor terakhir hari ini.
 */
fun buatNoTrx(prefix: String, terakhir: String?): String {
    // Uses today's date in the system default time zone, so the sequence restarts each day.
    val tanggal = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"))
    val kepala = prefix + tanggal
    // If terakhir has today's head and a numeric tail, such as one ending in "0007", the next
    // number ends in "0008". A null, other-day or non-numeric value restarts the count at 0001.
    // After 9999 the count grows to five digits, because padStart never truncates.
    val urut = terakhir?.takeIf {
        it.startsWith(kepala) && it.length >= kepala.length + 4
    }?.substring(kepala.length)?.toIntOrNull() ?: 0
    return kepala + (urut + 1).toString().padStart(4, '0')
}
