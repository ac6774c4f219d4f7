/*
 * Builds a best-selling products report from the request's query parameters. Parameters are read
 * and trimmed, then the tenant database is looked up by email, and filtered sale detail lines are
 * fetched through dataTerfilter. Those lines are grouped per item code, sorted, cut to twenty and
 * returned as a BoRepData table. Each failed check sets an error status, responds with gagal and
 * returns before any data is read.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanPenjualanGrupRoutesInstallBoLaporanPenjualanGrupRoutesClosure1x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call

        // Missing parameters become empty strings, so later checks only test blankness, and the
        // optional filters are passed on empty as they are.
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
        val sort = call.request.queryParameters["sort"]?.trim().orEmpty()
        val customer = call.request.queryParameters["customer"]?.trim().orEmpty()
        val user = call.request.queryParameters["user"]?.trim().orEmpty()
        val barang = call.request.queryParameters["barang"]?.trim().orEmpty()
        val jenis = call.request.queryParameters["jenis"]?.trim().orEmpty()
        val lokasi = call.request.queryParameters["lokasi"]?.trim().orEmpty()

        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(gagal("email, dari, dan sampai wajib diisi"))
            return
        }

        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(gagal("Database toko tidak ditemukan"))
            return
        }

        // Only the second component, the detail lines, is used and the first is discarded.
        val (_, fDet) = dataTerfilter(tenantDb, dari, sampai, customer, user, barang, jenis, lokasi)

        // Per item code: (name, sales total, (qty, profit))
        val grouped = fDet.groupBy { it.kodeBarang.orEmpty() }.map { (kode, detail) ->
            val nama = detail.firstOrNull()?.namaBarang ?: kode
            // Null subtotals, quantities and costs count as zero, and profit per line is subTotal
            // minus subHpp, so 50000 minus 35000 gives 15000. Lines with a null item code share
            // the empty-string group.
            val subTotal = detail.sumOf { it.subTotal ?: 0.0 }
            val qty = detail.sumOf { it.qty ?: 0.0 }
            val lab = detail.sumOf { (it.subTotal ?: 0.0) - (it.subHpp ?: 0.0) }
            Triple(nama, subTotal, Pair(qty, lab))
        }

        // Total and profit sort descending, while the name keys sort ascending. take(20) runs
        // after sorting, so the twenty highest by the chosen key remain.
        val rows = when (sort) {
            "SubTotal" -> grouped.sortedByDescending { it.second }
            "Laba" -> grouped.sortedByDescending { it.third.second }
            "NamaBrg" -> grouped.sortedBy { it.first }
            "KodeBrg" -> grouped.sortedBy { it.first }
            // Unknown or empty sort: best sellers by quantity
            else -> grouped.sortedByDescending { it.third.first }
        }.take(20)

        // With dari A, sampai B and sort Laba this gives "Periode: A s/d B - Sort: Laba".
        val periode = buildString {
            append("Periode: $dari s/d $sampai")
            if (sort.isNotBlank()) append(" - Sort: $sort")
        }

        // Footers sum only the twenty returned rows, so they can be lower than the totals for the
        // whole period.
        val response = BoRepData(
            true,
            "",
            title = "PRODUK TERLARIS",
            subtitle = periode,
            headers = listOf("Barang", "Qty", "Total", "Laba"),
            rows = rows.map { listOf(it.first, it.third.first.fmtRep(), it.second.fmtRep(), it.third.second.fmtRep()) },
            footers = listOf(
                "TOTAL",
                rows.sumOf { it.third.first }.fmtRep(),
                rows.sumOf { it.second }.fmtRep(),
                rows.sumOf { it.third.second }.fmtRep()
            )
        )
        call.respond(response)
    }
}
