/*
 * Serves the back-office bill-of-materials master for one store's tenant database under
 * /api/bo/master/bom. The GET handler checks the email, resolves the tenant database through
 * registryService, then counts and pages rows matching q. Save and delete go to separate POST
 * handlers that share the same registryService.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService

// Routes Back Office — Master BOM (tabel bill_of_materials, tenant DB milik toko).
fun Route.installBoBomRoutes(registryService: RegistryService) {
    // Ambil DB tenant berdasarkan email toko.
    suspend fun tenant(email: String): KeikoDatabase? = registryService.getTenantDb(email.trim())

    route("/api/bo/master/bom") {
        // Daftar BOM berhalaman; baris terhapus ikut hanya bila termasukTerhapus(call).
        get {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            // The email is trimmed first, so an email of only spaces also gets 400.
            if (email.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest); call.respond(BoAksiResponse(false, "Email toko wajib diisi")); return@get
            }
            // An email with no registered tenant gets 404 instead of an empty list.
            val db = tenant(email) ?: run {
                call.response.status(HttpStatusCode.NotFound); call.respond(BoAksiResponse(false, "Database toko tidak ditemukan")); return@get
            }
            val q = call.request.queryParameters["q"]?.trim().orEmpty()
            val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            // Bad or missing values fall back to defaults, then get clamped: page=0 becomes 1, and
            // pageSize=1000 becomes 500.
            val pageSize = (call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50).coerceIn(1, 500)
            val dao = db.billOfMaterialsDao()
            // The count and the page query get the same q and flag, so total matches the rows that
            // can be paged.
            val flag = if (call.termasukTerhapus()) 1 else 0
            val total = dao.hitungBo(q, flag)
            // The offset skips the earlier pages, for example page 3 with pageSize 50 starts at
            // row 100.
            val data = dao.selectBoPaged(q, pageSize, (page - 1) * pageSize, flag).map {
                // A null tipeBom is reported as "PRODUKSI".
                BoBomItem(it.id, it.produkJadi, it.kodeBahan, it.qty, it.satuan, it.urutanProses, it.namaProses, it.lokasi, it.varianId, it.tipeBom ?: "PRODUKSI", it.isDeleted)
            }
            call.respond(BoBomDaftar(data, total, page, pageSize))
        }

        post("/save", BoBomRoutesInstallBoBomRoutesClosure1x2(registryService))
        post("/hapus", BoBomRoutesInstallBoBomRoutesClosure1x3(registryService))
    }
}
