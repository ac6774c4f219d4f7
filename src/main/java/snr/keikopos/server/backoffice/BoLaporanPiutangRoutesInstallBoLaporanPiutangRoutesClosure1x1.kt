/*
 * Builds the "PENERIMAAN PIUTANG" report for one tenant from the email, dari, sampai and optional
 * customer query parameters. It answers 400 when a required parameter is missing and 404 when
 * registryService finds no tenant database. Otherwise it keeps the piutang records that are not
 * deleted and whose customer or namaCustomer equals the customer filter. These are sorted by date
 * and returned as a BoRepData table with a total footer.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesClosure1x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing parameter becomes empty after trimming, so absent and whitespace-only
            // values both fail the blank check below.
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
            val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
            val customer = call.request.queryParameters["customer"]?.trim().orEmpty()
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email, dari, dan sampai wajib diisi")); return
            }
            // A null database ends the request here, before any query runs.
            val db = registryService.getTenantDb(email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagal("Database toko tidak ditemukan")); return
            }
            // The end date is extended to the last second of that day so it is included.
            val data = db.piutangDao().selectPaged("", dari, "$sampai 23:59:59", false, 200000, 0)
                .filter { it.isDeleted == 0 }
                .filter { customer.isBlank() || it.customer == customer || it.namaCustomer == customer }
                .sortedBy { it.tanggal ?: "" }
            val header = listOf("Tanggal", "No.Trx", "Customer", "Bayar")
            // Each row follows the header order; a null date or name prints empty, and a null
            // bayar prints as fmtRep(0.0).
            val rows = data.map { listOf(it.tanggal ?: "", it.noTrx, it.namaCustomer ?: "", fmtRep(it.bayar ?: 0.0)) }
            // Nulls count as 0 in the sum, matching the row values.
            val total = listOf("TOTAL", "", "", fmtRep(data.sumOf { it.bayar ?: 0.0 }))
            call.respond(BoRepData(true, "", "PENERIMAAN PIUTANG", "Periode: $dari s/d $sampai",
                header, rows = rows, footers = total))
        }
    }
}
