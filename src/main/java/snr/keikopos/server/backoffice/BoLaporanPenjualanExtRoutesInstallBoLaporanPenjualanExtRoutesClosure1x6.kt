/*
 * Serves a Ktor route that reports OPEN sales orders in a date range for the tenant found by
 * email. It checks three query parameters, resolves the tenant database, and loads orders with
 * their items grouped by order number. It keeps only OPEN orders, turns each into an eight-cell
 * row, and adds a totals footer, all returned as landscape BoRepData.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate
import snr.keikopos.server.RegistryService

/**
 * Laporan SO yang BELUM terbentuk DO/faktur — seluruh SO berstatus OPEN.
 *
 * Umur bernilai negatif ditandai "Terlambat N hari" di kolom "Umur / Jadwal".
 */
internal class BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesClosure1x6(
    private val registryService: RegistryService,
    private val noSalesman: String,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
        // Values are trimmed first, so whitespace-only parameters count as missing and get a 400
        // with no further work.
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(gagal("email, dari, dan sampai wajib diisi"))
            return
        }
        val dbName = registryService.getTenantDb(email)
        // A null database name means no tenant is registered for this email, which answers 404.
        if (dbName == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(gagal("Database toko tidak ditemukan"))
            return
        }

        val (allOrders, allItems) = loadOrders(dbName, dari, sampai)
        // The status match is exact and case-sensitive; the comparator class decides the row
        // order.
        val orders = allOrders.filter { it.status == "OPEN" }
            .sortedWith(BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesInvokeSuspendInlinedSortedByClosure1x6x1())
        // Today is read once, so every row label and the late count use the same reference day.
        val hariIni = LocalDate.now()

        val orderRows = orders.map { o ->
            val items = allItems[o.noOrder] ?: emptyList()
            // A missing delivery date is passed as an empty string; a null result shows as "-".
            val daysLate = daysBetween(o.tanggal, o.tglKirim ?: "", hariIni)
            val umurLabel = when {
                daysLate == null -> "-"
                // For example, -3 becomes "Terlambat 3 hari", 0 becomes "Hari ini" and 5 becomes
                // "5 hari".
                daysLate < 0 -> "Terlambat ${-daysLate} hari"
                daysLate == 0L -> "Hari ini"
                else -> "$daysLate hari"
            }
            // Cells follow the header order. A missing customer shows as "000 - UMUM", and a null
            // or blank salesman falls back to noSalesman.
            listOf(
                o.noOrder,
                o.tanggal?.take(10) ?: "-",
                o.tglKirim ?: "-",
                umurLabel,
                "${o.customer ?: "000"} - ${o.namaCustomer ?: "UMUM"}",
                o.salesman?.ifBlank { null } ?: noSalesman,
                items.size.toString(),
                fmtRep(o.total),
            )
        }
        // This repeats the row calculation, so the footer count equals the rows labelled late.
        val terlambat = orders.count { o ->
            val daysLate = daysBetween(o.tanggal, o.tglKirim ?: "", hariIni)
            daysLate != null && daysLate < 0
        }
        // Only items keyed to an OPEN order are counted, so items of other orders in the range are
        // left out.
        val totalItem = allItems.filterKeys { key -> orders.any { it.noOrder == key } }.values.sumOf { it.size }
        val totalVal = orders.sumOf { it.total }
        // The eight footer cells line up with the headers: the order count, the late count, the
        // item total and the value total.
        val totalsRow = listOf(
            "TOTAL ${orders.size} SO OPEN", "", "", "Terlambat: $terlambat", "", "", "$totalItem", fmtRep(totalVal)
        )

        call.respond(
            BoRepData(
                success = true,
                message = "",
                title = "SALES ORDER BELUM TERKIRIM",
                subtitle = "Periode order: $dari s/d $sampai — status OPEN (belum difakturkan)",
                headers = listOf("No. SO", "Tgl Order", "Tgl Kirim", "Umur / Jadwal", "Pelanggan", "Salesman", "Item", "Total"),
                columnWidths = listOf("12%", "10%", "10%", "13%", "24%", "14%", "6%", "11%"),
                rows = orderRows,
                footers = totalsRow,
                landscape = true,
            )
        )
    }
}
