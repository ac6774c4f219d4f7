/*
 * Builds the per-waiter sales report for one tenant and date range. After checking the query
 * parameters and finding the tenant database, it matches each sale head in the period to the
 * restaurant order with the same noTrx to get its waiter. It then sums each group, and all heads
 * together into a TOTAL footer.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// ─── Laporan Per Pelayan (khusus resto) ───────────────────────────────────────
// Kolom: Pelayan, Trx, Subtotal, PPN, Total. PPN = subtotal × tarif resto, dibulatkan ke bawah.

internal class BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val akunEmail = call.request.queryParameters["email"]?.trim().orEmpty()
            val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
            val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
            // Any missing or blank parameter gives 400, and return ends the handler after the
            // error is sent.
            if (akunEmail.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email, dari, dan sampai wajib diisi")); return
            }
            val tenantDb = registryService.getTenantDb(akunEmail) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagal("Database toko tidak ditemukan")); return
            }

            val d1 = dari; val d2 = akhirHari(sampai)
            val heads = tenantDb.jualDao().selectHeadsByPeriod(d1, d2)
            // Map noTrx → order restoran (sumber namaPelayan).
            val orders = tenantDb.orderRestoranDao().selectAll().associateBy { it.noTrx }
            // The rate's first value is read as a percent, so 10 becomes 0.1.
            val ppnP = restoRate(tenantDb).first / 100.0

            // Sales with no matching order, or with a blank waiter name, fall into the UMUM group.
            val group = heads.groupBy { j ->
                orders[j.noTrx]?.namaPelayan?.takeIf { it.isNotBlank() } ?: "UMUM"
            }
            val rows = group.map { (p, list) ->
                val subtotal = list.sumOf { it.total - (it.charge ?: 0.0) }
                // toLong drops the fraction, so a subtotal of 12345 at 0.1 gives 1234.5, which is
                // reported as 1234.
                val ppn = (subtotal * ppnP).toLong().toDouble()
                listOf(p, list.size.toString(), fmtRep(subtotal), fmtRep(ppn), fmtRep(list.sumOf { it.total }))
            }.sortedByDescending { it[1].toDoubleOrNull() ?: 0.0 }

            val totalSub = heads.sumOf { it.total - (it.charge ?: 0.0) }
            // PPN is truncated once on the whole subtotal, so rows of 5 and 5 at 10% each show 0
            // while the footer shows 1.
            val totalRow = listOf("TOTAL", heads.size.toString(), fmtRep(totalSub),
                fmtRep((totalSub * ppnP).toLong().toDouble()), fmtRep(heads.sumOf { it.total }))

            call.respond(
                BoRepData(
                    true, "", "PENJUALAN PER PELAYAN", "Periode: $dari s/d $sampai",
                    listOf("Pelayan", "Trx", "Subtotal", "PPN", "Total"),
                    rows = rows, footers = totalRow,
                )
            )
        }
    }
}
