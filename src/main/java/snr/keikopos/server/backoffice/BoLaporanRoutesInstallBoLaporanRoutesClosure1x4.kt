/*
 * Handles a back-office cashier report request. It checks the email, dari and sampai query
 * parameters, finds the tenant database through the registry, and loads the sale heads and detail
 * lines for that period. It then answers with totals per cashier plus a summary. On failure it
 * sets the status (400 or 404) and responds with success false, empty dates, a null summary and no
 * rows.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanRoutesInstallBoLaporanRoutesClosure1x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
            val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
            // Values are trimmed first, so parameters that hold only whitespace count as missing.
            // The return ends the handler before any database work.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(
                    BoLaporanKasirResponse(false, "email, dari, dan sampai wajib diisi", "", "", null, emptyList())
                )
                return
            }

            // An email with no tenant database gives a 404. The run block responds and returns
            // from the whole handler.
            val tenantDb = registryService.getTenantDb(email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(
                    BoLaporanKasirResponse(false, "Database toko tidak ditemukan", "", "", null, emptyList())
                )
                return
            }

            // These computed bounds, not the raw parameters, are echoed back in the response as
            // dari and sampai.
            val startDate = awalHari(dari)
            val endDate = akhirHari(sampai)
            val customerFilter = call.request.queryParameters["customer"]?.trim().orEmpty()
            val userFilter = call.request.queryParameters["user"]?.trim().orEmpty()
            // Heads are kept only when isDeleted is 0. A blank customer or user filter matches
            // every head, and a null userId is compared as an empty string.
            val heads = tenantDb.jualDao().selectHeadsByPeriod(startDate, endDate)
                .filter { it.isDeleted == 0 }
                .filter { h ->
                    (customerFilter.isBlank() || (h.customer == customerFilter)) &&
                        (userFilter.isBlank() || ((h.userId ?: "") == userFilter))
                }
            // Only the lines of the heads kept above, so the summary covers the same notes.
            val noTrxHeads = heads.map { it.noTrx }.toSet()
            val details = tenantDb.jualDao().selectDetailsByPeriod(startDate, endDate).filter { it.noTrx in noTrxHeads }
            // Heads are grouped by trimmed userId, so " ani" and "ani" fall into one row. Null or
            // blank ids share the "(Tanpa User)" row. Rows are sorted by descending omzet.
            val rows = heads
                .groupBy { it.userId?.trim().takeIf { x -> !x.isNullOrBlank() } ?: "(Tanpa User)" }
                .map { (kasir, list) ->
                    BoKasirRow(
                        kasir = kasir,
                        transaksi = list.size,
                        omzet = list.sumOf { it.total },
                        tunai = list.sumOf { n(it.tunai) },
                        nonTunai = list.sumOf { n(it.nonTunai) },
                        sisa = list.sumOf { n(it.sisa) },
                        diskon = list.sumOf { n(it.discAkhir) },
                    )
                }
                .sortedByDescending { it.omzet }

            call.respond(
                BoLaporanKasirResponse(
                    success = true,
                    message = "",
                    dari = startDate,
                    sampai = endDate,
                    ringkasan = hitungRingkasan(heads, details),
                    rows = rows,
                )
            )
        }
    }
}
