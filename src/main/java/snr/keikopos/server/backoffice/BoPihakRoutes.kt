/*
 * Registers backoffice master-data routes for suppliers and customers under /api/bo/master. Each
 * handler finds the shop's database from an email query parameter through the registry before
 * reading any data. The supplier list filters and pages supplier rows and counts the filtered
 * total. It then replaces each row's stored saldo with a computed balance looked up by supplier
 * code, and keeps the stored value when no computed one exists.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.maintenance.bacaSaldoSupplierUntuk
import snr.keikopos.server.RegistryService

/**
 * Route master pihak (supplier dan customer) untuk backoffice.
 * Database toko dicari lewat [RegistryService] berdasarkan email.
 */
fun Route.installBoPihakRoutes(registryService: RegistryService) {
    // Returns null when the registry knows no tenant for the email, and each caller turns that
    // into a 404 response.
    suspend fun tenant(email: String): KeikoDatabase? =
        registryService.getTenantDb(email.trim())

    route("/api/bo/master") {

        /** GET /supplier — [BoPihakListResponse] dengan saldo terhitung dari view saldo pihak. */
        get("/supplier") {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val q = call.request.queryParameters["q"]?.trim().orEmpty()
            // Only the exact strings "1" or "true" count; a missing parameter or any other value
            // means deleted suppliers are excluded.
            val termasukTerhapus = call.request.queryParameters["termasukTerhapus"] in setOf("1", "true")
            val db = tenant(email)
                ?: return@get call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            // Non-numeric or missing input gives page 1, and 0 or negatives are raised to 1.
            val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            // Clamped to 10..200, so 5 becomes 10, 500 becomes 200, and a missing value gives 50.
            val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull()?.coerceIn(10, 200) ?: 50
            val termasukHapus = if (termasukTerhapus) 1 else 0

            // The offset is computed as a Long, so page 3 with pageSize 50 skips 100 rows, and
            // large page numbers cannot overflow Int.
            val daftar = db.supplierDao().selectPagedFiltered(q, termasukHapus, pageSize, (page - 1).toLong() * pageSize)
            val total = db.supplierDao().hitungPagedFiltered(q, termasukHapus)
            // Balances are read only for the codes on the current page.
            val saldoTerhitung = bacaSaldoSupplierUntuk(db, daftar.map { it.kode })

            call.respond(
                BoPihakListResponse(
                    total = total.toLong(),
                    page = page,
                    pageSize = pageSize,
                    items = daftar.map { s ->
                        BoPihakItem(
                            id = s.id,
                            kode = s.kode,
                            nama = s.nama,
                            tlp = s.telepon,
                            alamat = s.alamat,
                            saldo = saldoTerhitung[s.kode] ?: s.saldo,
                            saldoAwal = s.saldoAwal,
                            emailKontak = s.email,
                            npwp = s.npwp,
                            cp = s.cp,
                            notes = s.notes,
                            isDeleted = s.isDeleted,
                        )
                    },
                ),
            )
        }

        post("/supplier/save", BoPihakRoutesInstallBoPihakRoutesClosure1x2(registryService))
        post("/supplier/hapus", BoPihakRoutesInstallBoPihakRoutesClosure1x3(registryService))

        get("/customer") { respondBoPihakList(registryService) }
        get("/tipe-customer", BoPihakRoutesInstallBoPihakRoutesClosure1x5(registryService))

        post("/customer/save", BoPihakRoutesInstallBoPihakRoutesClosure1x6(registryService))
        post("/customer/hapus", BoPihakRoutesInstallBoPihakRoutesClosure1x7(registryService))
    }
}
