/*
 * Registers back-office HR endpoints under /api/bo/master for karyawan and rekanan, each working
 * on a tenant database found by store email. The karyawan list handler checks the email, resolves
 * the tenant, reads search, paging and deleted-row parameters, then counts and fetches one page
 * and maps entities to response rows. The remaining endpoints use separate handler objects built
 * with the same registry service. paramPaging turns page and pageSize into the offset and limit
 * the list queries take.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import snr.keikopos.db.entities.KaryawanEntity
import snr.keikopos.server.RegistryService

/**
 * Routes back office — HR: Karyawan & Rekanan (resolve tenant lewat email toko, GET=baca/POST=tulis,
 * paging offset+limit dengan total).
 */
fun Route.installBoHrRoutes(registryService: RegistryService) {
    // Resolve koneksi DB tenant lewat email toko.
    suspend fun tenant(email: String) = registryService.getTenantDb(email.trim())

    route("/api/bo/master") {

        // ===== KARYAWAN =====
        get("/karyawan") {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            // A blank or missing email stops with 400 before any tenant lookup.
            if (email.isBlank()) { call.response.status(HttpStatusCode.BadRequest); call.respond(BoAksiResponse(false, "Email toko wajib diisi")); return@get }
            // A null tenant database means the email matched no store, so the call ends with 404.
            val db = tenant(email) ?: run { call.response.status(HttpStatusCode.NotFound); call.respond(BoAksiResponse(false, "Database toko tidak ditemukan")); return@get }
            val q = (call.request.queryParameters["q"] ?: "").trim()
            val (offset, limit) = paramPaging(call)
            val dao = db.karyawanDao()
            // The include-deleted choice reaches the DAO as 1 or 0.
            val termasuk = if (termasukTerhapus(call)) 1 else 0
            // Total counts every matching row, not just this page, so clients can page. An empty q
            // uses the unfiltered queries.
            val total = if (q.isEmpty()) dao.countAll(termasuk) else dao.countFiltered(q, termasuk)
            val rows: List<KaryawanEntity> = if (q.isEmpty()) dao.selectPaged(limit, offset, termasuk)
            else dao.selectFilteredPaged(q, limit, offset, termasuk)
            val baris = rows.map { e ->
                BoKaryawanBaris(
                    id = e.id, kode = e.id, nama = e.nama, nik = e.nik, npwp = e.npwp,
                    jabatan = e.jabatan, telepon = e.telepon, tanggalMasuk = e.tanggalMasuk,
                    statusPtkp = e.statusPtkp, gajiPokok = e.gajiPokok, aktif = e.aktif, isDeleted = e.isDeleted,
                )
            }
            call.respond(BoKaryawanDaftar(baris, total))
        }

        post("/karyawan/save", BoHrRoutesInstallBoHrRoutesClosure1x2(registryService)); post("/karyawan/hapus", BoHrRoutesInstallBoHrRoutesClosure1x3(registryService))
        // ===== REKANAN (tenant-scoped) =====
        get("/rekanan", BoHrRoutesInstallBoHrRoutesClosure1x4(registryService)); post("/rekanan/save", BoHrRoutesInstallBoHrRoutesClosure1x5(registryService)); post("/rekanan/hapus", BoHrRoutesInstallBoHrRoutesClosure1x6(registryService))
        }
}

/** Default halaman 1, 50 baris; maks 200. Hasil: (offset, limit). */
internal fun paramPaging(call: ApplicationCall): Pair<Long, Long> {
    // A non-numeric page or pageSize, or one below 1, falls back to the default.
    val page = call.request.queryParameters["page"]?.toLongOrNull()?.takeIf { it >= 1 } ?: 1L
    val pageSize = call.request.queryParameters["pageSize"]?.toLongOrNull()?.takeIf { it >= 1 } ?: 50L
    val ps = pageSize.coerceAtMost(200L)
    // For example, page=3 and pageSize=500 caps the size at 200, giving offset 400 and limit 200.
    return ((page - 1) * ps) to ps
}

/** Trim; null/blank = null. */
internal fun String?.opsional(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
