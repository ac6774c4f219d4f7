/*
 * Serves a sales-order list report for one tenant. It reads an email and a date range from the
 * query string, resolves the tenant database through the registry service, then loads order heads
 * with their detail lines and turns each head into a table row. Missing parameters end the call
 * with 400 and an unknown tenant with 404, before any order data is read. The response packs a
 * title, period, column headers, matching widths, the rows and a footer of counts and totals into
 * one BoRepData.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond
import snr.keikopos.server.RegistryService

internal class BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesClosure1x5(
    private val registryService: RegistryService,
    private val noSalesman: String
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {

            // ── 1. Input params ───────────────────────────────────────────────────────
            val email   = call.request.queryParameters["email"]?.trim()   ?: ""
            val dari    = call.request.queryParameters["dari"]?.trim()    ?: ""
            val sampai  = call.request.queryParameters["sampai"]?.trim()  ?: ""

            // Parameters are trimmed and absent ones become empty, so a value of only spaces fails
            // this check just like a missing one.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email, dari, dan sampai wajib diisi")); return
            }

            // The return inside run leaves invoke itself, so no data is loaded for an unknown
            // tenant.
            val tenantDb = registryService.getTenantDb(email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagal("Database toko tidak ditemukan")); return
            }

            // ── 2. Data ───────────────────────────────────────────────────────────────
            val (heads, detailsByOrder) = loadOrders(tenantDb, dari, sampai)

            // ── 3. Rows ───────────────────────────────────────────────────────────────
            val rows = heads.map { head ->
                val items = detailsByOrder[head.noOrder] ?: emptyList()
                // A head with no detail lines gets an empty list and shows an item count of 0.
                listOf(
                    head.noOrder,
                    head.tanggal?.take(10)   ?: "-",
                    head.tglKirim            ?: "-",
                    "${head.customer ?: "000"} - ${head.namaCustomer ?: "UMUM"}",
                    head.salesman?.ifBlank { null } ?: noSalesman,
                    head.status,
                    head.noTrx               ?: "-",
                    "${items.size}",
                    fmtRep(head.total)
                )
            }

            // ── 4. Summary ────────────────────────────────────────────────────────────
            val totalOpen       = heads.filter { it.status == "OPEN" }.sumOf { it.total }
            // Any status other than OPEN counts as delivered, so three OPEN heads and two others
            // give "OPEN 3 / TERKIRIM 2" in the footer.
            val totalDelivered  = heads.filter { it.status != "OPEN" }.sumOf { it.total }
            // Counts every loaded detail line, including any whose order number matches no head.
            val totalItems      = detailsByOrder.values.sumOf { it.size }

            // The nine labels, nine widths (summing to 100%), each nine-cell row and the footer
            // line up by position.
            call.respond(
                BoRepData(
                    true,
                    "",
                    "DAFTAR SALES ORDER",
                    "Periode: $dari s/d $sampai",
                    listOf(
                        "No. SO", "Tgl Order", "Tgl Kirim", "Pelanggan",
                        "Salesman", "Status", "No. Faktur", "Item", "Total"
                    ),
                    listOf(
                        "12%", "9%", "9%", "22%", "13%", "9%", "12%", "5%", "9%"
                    ),
                    rows,
                    listOf(
                        "TOTAL ${heads.size} SO",
                        "", "", "", "",
                        "OPEN ${heads.count { it.status == "OPEN" }} / TERKIRIM ${heads.count { it.status != "OPEN" }}",
                        "",
                        "$totalItems",
                        fmtRep(heads.sumOf { it.total })
                    ),
                )
            )
        }
    }
}
