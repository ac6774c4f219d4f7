/*
 * Answers a sales-report request. It checks the query parameters, fetches filtered sale heads from
 * RegistryService, groups them by user id, and builds one BoRepGroup per user with a summary row,
 * detail rows and a subtotal. It then responds with a BoRepData whose footer carries the grand
 * totals.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// GET handler: sales report grouped per cashier (user).
internal class BoLaporanPenjualanRoutesInstallBoLaporanPenjualanRoutesClosure1x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        // Missing parameters become empty strings. Customer and user may stay empty, but email,
        // dari and sampai are required below.
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
        val customer = call.request.queryParameters["customer"]?.trim().orEmpty()
        val user = call.request.queryParameters["user"]?.trim().orEmpty()
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            // The status is set before respond, and return stops the handler so no report is
            // built.
            call.respond(gagalData("email, dari, dan sampai wajib diisi")); return
        }
        val heads = registryService.headsTerfilter(email, dari, sampai, customer, user)
        // Only a null result gives 404. An empty list still yields a report with no groups and
        // all-zero totals.
        if (heads == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(gagalData("Database toko tidak ditemukan")); return
        }

        // Null or blank user ids share the key "(Tanpa User)". groupBy keeps keys in first-seen
        // order, so group order follows the order of heads.
        val perUser = heads.groupBy { it.userId.orEmpty().ifBlank { "(Tanpa User)" } }
        val groups = mutableListOf<BoRepGroup>()
        var gTotal = 0.0; var gTunai = 0.0; var gNonTunai = 0.0; var gSisa = 0.0
        for ((u, hList) in perUser) {
            // total is summed as is, while tunai, nonTunai and sisa each pass through nRep first.
            val total = hList.sumOf { it.total }
            val tunai = hList.sumOf { nRep(it.tunai) }
            val nonTunai = hList.sumOf { nRep(it.nonTunai) }
            val sisa = hList.sumOf { nRep(it.sisa) }
            // Grand totals add up the per-user sums, so users totalling 100 and 250 give gTotal
            // 350.
            gTotal += total; gTunai += tunai; gNonTunai += nonTunai; gSisa += sisa
            // In each detail row the date is cut to its first 10 characters, and a null customer
            // shows as "UMUM".
            groups += BoRepGroup(
                headColumns = listOf("User", "Nota", "Total", "Tunai", "Non Tunai", "Sisa"),
                headData = listOf(u, "${hList.size}", fmtRep(total), fmtRep(tunai), fmtRep(nonTunai), fmtRep(sisa)),
                detailHeaders = listOf("No. Nota", "Tanggal", "Customer", "Total", "Tunai", "Non Tunai", "Sisa"),
                detailRows = hList.map { h ->
                    listOf(h.noTrx, h.tanggal.orEmpty().take(10), h.namaCustomer ?: "UMUM",
                        fmtRep(h.total), fmtRep(nRep(h.tunai)), fmtRep(nRep(h.nonTunai)), fmtRep(nRep(h.sisa)))
                },
                subtotalRow = listOf("", "SUBTOTAL $u", "", fmtRep(total), fmtRep(tunai), fmtRep(nonTunai), fmtRep(sisa))
            )
        }
        val periode = "Periode: $dari s/d $sampai — daftar nota (JualHead) tiap kasir"
        // The footer has seven cells, matching the seven detail headers, so the grand totals line
        // up under Total, Tunai, Non Tunai and Sisa.
        call.respond(BoRepData(
            true, "", "PENJUALAN PER USER", periode,
            footers = listOf("GRAND TOTAL", "", "", fmtRep(gTotal), fmtRep(gTunai), fmtRep(gNonTunai), fmtRep(gSisa)),
            groups = groups
        ))
    }
}
