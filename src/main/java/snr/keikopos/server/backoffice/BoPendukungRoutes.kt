package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService

fun Route.installBoPendukungRoutes(registryService: RegistryService) {
    suspend fun tenant(email: String): KeikoDatabase? = registryService.getTenantDb(email.trim())

    route("/api/bo/master") {
        get("/lokasi") {
            val email = call.request.queryParameters["email"].orEmpty().trim()
            if (email.isBlank()) return@get call.respond(
                HttpStatusCode.BadRequest,
                BoAksiResponse(false, "Email toko wajib diisi")
            )
            val db = tenant(email) ?: return@get call.respond(
                HttpStatusCode.NotFound,
                BoAksiResponse(false, "Database toko tidak ditemukan")
            )
            val dao = db.lokasiDao()
            val rows = if (termasukTerhapus(call)) dao.selectAfter(0L) else dao.selectAllList()
            call.respond(rows.sortedBy { it.kode.lowercase() }.map {
                BoLokasiBaris(it.id, it.kode, it.nama, it.isDeleted)
            })
        }
        post("/lokasi/save", lokasiSave(registryService))
        post("/lokasi/hapus", lokasiHapus(registryService))
        get("/meja", meja(registryService))
        post("/meja/save", mejaSave(registryService))
        post("/meja/hapus", mejaHapus(registryService))
        get("/mekanik", mekanik(registryService))
        post("/mekanik/save", mekanikSave(registryService))
        post("/mekanik/hapus", mekanikHapus(registryService))
        get("/warranty", warranty(registryService))
        post("/warranty/save", warrantySave(registryService))
        post("/warranty/hapus", warrantyHapus(registryService))
        get("/device", device(registryService))
        post("/device/save", deviceSave(registryService))
        post("/device/hapus", deviceHapus(registryService))
    }
}
