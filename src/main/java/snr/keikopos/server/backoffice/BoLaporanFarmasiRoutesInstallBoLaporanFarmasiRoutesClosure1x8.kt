/*
 * Serves a back-office pharmacy report by reading email, dari and sampai from the query string,
 * finding the tenant database and grouping that period's sales detail lines by the drug category
 * of each item. The response is a seven-column table with one header row per category, one row per
 * sold line, a subtotal row per category and a final grand total row.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

class BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesClosure1x8(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val dari = call.request.queryParameters["dari"]?.trim() ?: ""
            val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
            // Values are trimmed first, so whitespace-only input also gets a 400 before any
            // database lookup.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, gagal("email, dari, dan sampai wajib diisi")); return
            }
            val tenantDb = registryService.getTenantDb(email)
                ?: return call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan"))
            // The end-of-day time lets a date-only sampai value include every sale made on that
            // final day.
            val sampaiLengkap = "$sampai 23:59:59"
            val farmasiMap = tenantDb.barangFarmasiDao().selectAll().associateBy { it.kodeBarang }
            val jualDetails = tenantDb.jualDao().selectDetailsByTanggalRange(dari, sampaiLengkap)

            val rows = mutableListOf<List<String>>()
            // A line counts as TANPA_KATEGORI if its kodeBarang has no farmasi record or the
            // record has a null kategoriObat; groupBy keeps first-seen order.
            val grouped = jualDetails.groupBy { d -> farmasiMap[d.kodeBarang]?.kategoriObat ?: "TANPA_KATEGORI" }
            grouped.forEach { (kategori, details) ->
                rows += listOf("KATEGORI: ${labelKategoriObat(kategori, "Tanpa Kategori")} (${details.size} item terjual)", "", "", "", "", "", "")
                details.forEach { d -> rows += listOf(d.tanggal?.take(10) ?: "-", d.noTrx, d.kodeBarang ?: "", d.namaBarang ?: "", fmtRep(d.qty ?: 0.0), fmtRep(d.harga ?: 0.0), fmtRep(d.subTotal ?: 0.0)) }
                val subQty = details.sumOf { it.qty ?: 0.0 }
                val subNilai = details.sumOf { it.subTotal ?: 0.0 }
                rows += listOf("Subtotal", "", "", "", fmtRep(subQty), "", "Rp ${fmtRep(subNilai)}")
            }
            // The grand total sums the same lines as all the subtotals, treating a null qty or
            // subTotal as 0.
            val totalQty = jualDetails.sumOf { it.qty ?: 0.0 }
            val totalNilai = jualDetails.sumOf { it.subTotal ?: 0.0 }
            rows += listOf("TOTAL", "", "", "", fmtRep(totalQty), "", "Rp ${fmtRep(totalNilai)}")

            call.respond(BoRepData(true, "", "PENJUALAN PER KATEGORI OBAT", "Periode: $dari s/d $sampai", listOf("Tgl", "No Jual", "Kode", "Nama", "Qty", "Harga", "Nilai"), rows = rows))
        }
    }
}
