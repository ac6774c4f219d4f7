/*
 * Serves a back-office "sales & stock" report for one store's database. It reads filter parameters
 * from the query string, requires email, dari and sampai, and finds the tenant database by email.
 * It takes the filtered detail rows from dataTerfilter, groups them by item code and joins each
 * group with the item's current stock from barangDao. The response is one table row per item,
 * sorted by quantity sold with the highest first, plus a TOTAL footer.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanPenjualanGrupRoutesInstallBoLaporanPenjualanGrupRoutesClosure1x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
        val barang = call.request.queryParameters["barang"]?.trim().orEmpty()
        val jenis = call.request.queryParameters["jenis"]?.trim().orEmpty()
        val lokasi = call.request.queryParameters["lokasi"]?.trim().orEmpty()

        // Only these three are required; empty barang, jenis or lokasi are still passed on to
        // dataTerfilter.
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, gagal("email, dari, dan sampai wajib diisi"))
            return
        }
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan"))
            return
        }

        // Only the second element of the returned pair is used.
        val fDet = dataTerfilter(tenantDb, dari, sampai, "", "", barang, jenis, lokasi).second
        val items = tenantDb.barangDao().selectAllVBarang()
        // If two items share a code, associate keeps the last one. Codes with no matching item
        // fall back to stock 0.0 below.
        val sm = items.associate { it.kode to it.stok }

        // Per item: name, (stock, sold), remaining stock
        val grouped = fDet.groupBy { it.kodeBarang ?: "" }
        val rows = grouped.map { (k, list) ->
            val st = sm[k] ?: 0.0
            val terjual = list.sumOf { it.qty ?: 0.0 }
            // toInt truncates toward zero, so a stock of 10.0 with 2.5 sold gives 7.
            val sisa = (st - terjual).toInt()
            Triple(list.firstOrNull()?.namaBarang ?: k, Pair(st, terjual), sisa)
        }.sortedByDescending { it.second.second }

        val headers = listOf("Barang", "Stok", "Penjualan", "Sisa")
        val periode = "Periode: $dari s/d $sampai"
        val tableRows = rows.map { (nama, stTj, sisa) -> listOf(nama, fmtRep(stTj.first), fmtRep(stTj.second), sisa.toString()) }
        // The Sisa total adds up the already-truncated integers, so it can differ from the Stok
        // total minus the Penjualan total.
        val totalRow = listOf("TOTAL", fmtRep(rows.sumOf { it.second.first }), fmtRep(rows.sumOf { it.second.second }), fmtRep(rows.sumOf { it.third }.toDouble()))

        call.respond(BoRepData(true, "", "PENJUALAN & STOK", periode, headers, rows = tableRows, footers = totalRow))
    }
}
