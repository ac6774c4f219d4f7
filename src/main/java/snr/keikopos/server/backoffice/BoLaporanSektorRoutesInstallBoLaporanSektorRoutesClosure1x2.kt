/*
 * Builds the back-office sales report per order type for one tenant and period. It checks the
 * email, dari and sampai query parameters, opens the tenant database for the email and loads sales
 * heads for the period. Each head is grouped by the order type stored under its noTrx. Each group
 * becomes a row of label, count, subtotal, tax and total, sorted by total, with a grand-total
 * footer, and the result is sent as BoRepData.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Sales report per order type (dine-in, take-away, ...) for one tenant and period.
 */
internal class BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val dari  = call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
        // All three parameters are required: if any is blank, the call ends with 400 and the gagal
        // payload before the database is touched.
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            return call.respond(gagal("email, dari, dan sampai wajib diisi"))
        }
        // An email with no tenant database gets 404 instead of a report.
        val tenantDb = registryService.getTenantDb(email) ?: run {
            call.response.status(HttpStatusCode.NotFound)
            return call.respond(gagal("Database toko tidak ditemukan"))
        }
        val jualDao = tenantDb.jualDao()
        val allHead  = jualDao.selectHeadsByPeriod(dari, akhirHari(sampai))
        val orderDao = tenantDb.orderRestoranDao()
        // The map is keyed by noTrx so each head can find its order. If two orders share a noTrx,
        // the last one wins, and heads with no order fall into the UNKNOWN group.
        val orderMap = orderDao.selectAll().associateBy { it.noTrx }
        val ppnPct   = restoRate(tenantDb).first
        val pd       = ppnPct / 100.0

        val rows = allHead
            .groupBy { orderMap[it.noTrx]?.tipeOrder ?: "UNKNOWN" }
            .map { (tipe, heads) ->
                val sub   = heads.sumOf { it.total - (it.charge ?: 0.0) }
                // Tax is taken from the group subtotal and truncated toward zero, e.g. sub 105000
                // at 11 percent gives 11550.0. Charge is left out of the subtotal but stays in
                // Total.
                val ppn   = (sub * pd).toLong().toDouble()
                val label = when (tipe) {
                    "DINE_IN"   -> "Dine-In"
                    "TAKE_AWAY" -> "Take-Away"
                    "DELIVERY"  -> "Delivery"
                    "GABUNG"    -> "Gabung Bill"
                    else        -> tipe
                }
                listOf(label, "${heads.size}", fmtRep(sub), fmtRep(ppn), fmtRep(heads.sumOf { it.total }))
            }
            .sortedByDescending { angkaFmt(it[4]) }

        // Footer tax comes from the summed subtotal, so it can differ from the sum of the
        // truncated row taxes.
        val totalSub = allHead.sumOf { it.total - (it.charge ?: 0.0) }
        val header   = listOf("Tipe Order", "Trx", "Subtotal", "PPN", "Total")
        val totalRow = listOf(
            "TOTAL", "${allHead.size}",
            fmtRep(totalSub),
            fmtRep((totalSub * pd).toLong().toDouble()),
            fmtRep(allHead.sumOf { it.total })
        )

        call.respond(BoRepData(
            true,
            "",
            "PENJUALAN PER TIPE ORDER",
            "Periode: $dari s/d $sampai",
            header,
            rows     = rows,
            footers = totalRow
        ))
    }
}
