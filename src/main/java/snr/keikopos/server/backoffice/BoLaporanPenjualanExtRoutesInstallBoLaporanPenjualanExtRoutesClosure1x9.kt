/*
 * Answers a request with a supplier table for the tenant found by the email query parameter, kept
 * to one supplier code when one is given. Each failure sets its status before it responds with a
 * gagal body and returns.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Lists the suppliers of a tenant, optionally narrowed to one supplier code. */
internal class BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesClosure1x9(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            if (email.isBlank()) { call.response.status(HttpStatusCode.BadRequest); call.respond(gagal("email wajib diisi")); return }
            // An email with no tenant database gets a 404, and the handler ends before any
            // supplier query runs.
            val db = registryService.getTenantDb(email)
                ?: run { call.response.status(HttpStatusCode.NotFound); call.respond(gagal("Database toko tidak ditemukan")); return }

            val filterSupplier = call.request.queryParameters["supplier"]?.trim().orEmpty()

            val suppliers = db.supplierDao().selectAllList()
            // A blank or missing supplier parameter keeps every row; otherwise only exact code
            // matches remain, so an unknown code gives an empty table.
            val filtered = suppliers.filter { s -> filterSupplier.isBlank() || s.kode == filterSupplier }

            val headers = listOf("Kode", "Nama", "Alamat", "Telepon")
            // A null name, address or phone becomes an empty string, so every row has four cells
            // in header order.
            val rows    = filtered.map { s -> listOf(s.kode, s.nama ?: "", s.alamat ?: "", s.telepon ?: "") }

            call.respond(BoRepData(true, "", "DAFTAR SUPPLIER", "", headers, rows = rows))
        }
    }
}
