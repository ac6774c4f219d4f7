/*
 * Builds a production cost report for a tenant from query parameters and responds with a BoRepData
 * table. It responds 400 when email, dari or sampai is blank, and 404 when no tenant database
 * matches the email. Otherwise it keeps non-deleted work orders that match the optional product
 * and location filters and the date range. Each order's non-deleted overhead costs are summed, and
 * a running total feeds the footer.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Production cost report per work order (SPK) within a date range. */
class BoLaporanPerapianRoutesInstallBoLaporanPerapianRoutesClosure1x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val params = context.call.request.queryParameters
        val email = params["email"]?.trim().orEmpty()
        val dari = params["dari"]?.trim().orEmpty()
        val sampai = params["sampai"]?.trim().orEmpty()
        val barang = params["barang"]?.trim().orEmpty()
        val lokasi = params["lokasi"]?.trim().orEmpty()
        // barang and lokasi are optional, and a blank value disables that filter.
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            context.call.response.status(HttpStatusCode.BadRequest)
            context.call.respond(gagal("email, dari, dan sampai wajib diisi"))
            return
        }
        val tenant = registryService.getTenantDb(email)
        if (tenant == null) {
            context.call.response.status(HttpStatusCode.NotFound)
            context.call.respond(gagal("Database toko tidak ditemukan"))
            return
        }
        // A bare date as the upper bound includes the whole day
        val sampaiLengkap = if (sampai.length <= 10) "$sampai 23:59:59" else sampai
        // Dates are compared as strings, so the bounds only work when they match the stored
        // tanggal format. A null tanggal becomes an empty string, which falls below any non-empty
        // dari.
        val spks = tenant.productionOrderDao().selectAllList()
            .filter { it.isDeleted == 0 }
            .filter { s ->
                (barang.isBlank() || s.kodeProduk == barang) &&
                    (lokasi.isBlank() || (s.lokasi ?: "") == lokasi) &&
                    (s.tanggal ?: "").let { it >= dari && it <= sampaiLengkap }
            }
        val overhead = tenant.productionOverheadCostDao().selectAllList()
            .filter { it.isDeleted == 0 }
            .groupBy { it.noSpk }
        val namaPerKode = tenant.barangDao().selectAllList()
            .associate { it.kode to (it.nama ?: it.kode) }
        var totalBiaya = 0.0
        val rows = spks.map { s ->
            val ovh = overhead[s.noSpk] ?: emptyList()
            val biaya = ovh.sumOf { it.biaya }
            // The total is a side effect of map, which runs eagerly once per order.
            totalBiaya += biaya
            listOf(
                s.noSpk,
                namaPerKode[s.kodeProduk] ?: s.kodeProduk,
                s.qtySelesai.toInt().toString(),
                fmtRep(biaya),
                s.status ?: ""
            )
        }
        // The footer has five cells to match the five headers, and the total sits under Biaya.
        val dto = BoRepData(
            true,
            "",
            "BIAYA PRODUKSI",
            "Periode: $dari s/d $sampai",
            listOf("No SPK", "Produk", "Qty", "Biaya", "Status"),
            rows = rows,
            footers = listOf("TOTAL", "", "", fmtRep(totalBiaya), "")
        )
        context.call.respond(dto)
    }
}
