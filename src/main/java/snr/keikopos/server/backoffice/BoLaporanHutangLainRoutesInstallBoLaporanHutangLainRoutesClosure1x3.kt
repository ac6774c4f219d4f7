/*
 * Serves a back-office report of customers with a positive point balance for the tenant store
 * chosen by the email query parameter. It checks the email, gets the tenant database from the
 * registry service, then filters and sorts customers. It responds with a BoRepData table whose
 * footer totals the listed points.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Report POINT: daftar customer yang punya point + saldo. Database tenant dipilih dari query `email`. */
internal class BoLaporanHutangLainRoutesInstallBoLaporanHutangLainRoutesClosure1x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            // A missing or blank email stops with 400 before any database lookup.
            if (email.isBlank()) { call.response.status(HttpStatusCode.BadRequest); call.respond(gagal("email wajib diisi")); return }
            // A null tenant database means the store is unknown, so the handler answers 404.
            val db = registryService.getTenantDb(email)
                ?: run { call.response.status(HttpStatusCode.NotFound); call.respond(gagal("Database toko tidak ditemukan")); return }

            // Deleted customers and customers whose point is null or zero are dropped, and the
            // highest balance comes first.
            val rows = db.customerDao().selectAllList()
                .filter { it.isDeleted == 0 && (it.point ?: 0.0) > 0.0 }
                .sortedByDescending { it.point ?: 0.0 }

            val header = listOf("Kode", "Nama", "Telepon", "Point")
            // A blank name falls back to the customer code, and a null phone number becomes empty.
            val datarows = rows.map { c -> listOf(c.kode, c.nama.ifBlank { c.kode }, c.telepon ?: "", fmtRep(c.point ?: 0.0)) }
            // The total sums the same filtered rows.
            val totalRow = listOf("TOTAL", "", "", fmtRep(rows.sumOf { it.point ?: 0.0 }))
            call.respond(
                BoRepData(
                    success = true,
                    message = "",
                    title = "DAFTAR POINT (CUSTOMER)",
                    subtitle = "${rows.size} customer memiliki point",
                    headers = header,
                    rows = datarows,
                    footers = totalRow
                )
            )
        }
    }
}
