/*
 * Serves the overdue receivables report for one tenant: it reads the request's query parameters,
 * finds that tenant's database, loads sales headers for the period, keeps those still owing money,
 * and responds with a titled table.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Route handler for the "piutang jatuh tempo" back-office report.
internal class BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesClosure1x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    /**
     * Responds 400 when email, dari or sampai is blank after trimming; customer is optional.
     */
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email    = call.request.queryParameters["email"]?.trim()    ?: ""
            val dari     = call.request.queryParameters["dari"]?.trim()     ?: ""
            val sampai   = call.request.queryParameters["sampai"]?.trim()   ?: ""
            val customer = call.request.queryParameters["customer"]?.trim() ?: ""

            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.respond(io.ktor.http.HttpStatusCode.BadRequest, gagal("email, dari, dan sampai wajib diisi")); return
            }
            // Responds 404 and stops when the registry has no database for this email.
            val tenantDb = registryService.getTenantDb(email)
                ?: run { call.respond(io.ktor.http.HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan")); return }

            val dao    = tenantDb.jualDao()
            // Include the whole last day of the period.
            val sampaiEnd = "$sampai 23:59:59"
            val heads  = dao.selectHeadsByPeriod(dari, sampaiEnd)

            // Only undeleted headers with a positive sisa are kept; a null sisa counts as 0 and is
            // dropped. A blank customer keeps every header, otherwise the customer field must
            // match exactly.
            val items = heads
                .filter { it.isDeleted == 0 && (it.sisa ?: 0.0) > 0.0 }
                .filter { customer.isBlank() || it.customer == customer }
                .sortedWith(BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesInvokeSuspendInlinedSortedByClosure1x2x1())

            val periode = "Periode: $dari s/d $sampai"
            val headers = listOf("Tanggal", "No.Trx", "Customer", "J.Tempo", "Total", "Sisa")
            // Each row follows the header order; null text fields become empty strings and a null
            // sisa prints as 0.
            val rows    = items.map { listOf(it.tanggal ?: "", it.noTrx, it.namaCustomer ?: "", it.jTempo ?: "", it.total.fmtRep(), (it.sisa ?: 0.0).fmtRep()) }

            call.respond(BoRepData(true, "", title = "PIUTANG JATUH TEMPO", subtitle = periode, headers = headers, rows = rows))
        }
    }
}
