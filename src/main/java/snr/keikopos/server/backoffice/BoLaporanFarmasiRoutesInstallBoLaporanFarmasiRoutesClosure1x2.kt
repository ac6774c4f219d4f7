/*
 * Builds a back-office pharmacy stock report for one store, grouped by drug category. It reads the
 * email, dari and sampai query parameters and finds the store's database through RegistryService.
 * It then matches active items to their pharmacy records by item code and responds with a
 * six-column BoRepData table: a label row per category, item rows, subtotals and a grand total.
 * dari and sampai only fill the subtitle and never filter the data.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesClosure1x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // Missing parameters become empty strings, so a missing email is rejected below with
            // 400 before any database lookup.
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val dari = call.request.queryParameters["dari"]?.trim() ?: ""
            val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""

            if (email.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email wajib diisi"))
                return
            }

            // With no tenant database the response is 404, and return leaves invoke from inside
            // run.
            val tenantDb = registryService.getTenantDb(email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagal("Database toko tidak ditemukan"))
                return
            }

            // If codes repeat, associateBy keeps the last record for each code. Items with no
            // pharmacy record, or a null kategoriObat, fall under TANPA_KATEGORI.
            val farmasiMap = tenantDb.barangFarmasiDao().selectAll().associateBy { it.kodeBarang }
            // Only items with isDeleted 0 and status 1 count anywhere, totals included.
            val items = tenantDb.barangDao().selectAllVBarang()
                .filter { it.isDeleted == 0 && it.status == 1 }

            // Group by kategori obat
            val grouped = items.groupBy { item ->
                farmasiMap[item.kode]?.kategoriObat ?: "TANPA_KATEGORI"
            }

            val rows = mutableListOf<List<String>>()

            for ((kategori, group) in grouped) {
                // Label rows are padded with empty cells to match the six headers.
                rows.add(listOf("KATEGORI: ${labelKategoriObat(kategori, kategori)} (${group.size} item)", "", "", "", "", ""))
                for (item in group) {
                    val qty = item.stok ?: 0.0
                    val hpp = item.hpp ?: 0.0
                    // A null stock or HPP counts as zero, so stok 3.0 with a null hpp gives nilai
                    // 0.0.
                    val nilai = qty * hpp
                    rows.add(
                        listOf(
                            item.kode,
                            item.nama.orEmpty(),
                            item.satuan.orEmpty(),
                            fmtRep(qty),
                            fmtRep(hpp),
                            fmtRep(nilai)
                        )
                    )
                }
                val subTotalQty = group.sumOf { it.stok ?: 0.0 }
                val subTotalNilai = group.sumOf { (it.hpp ?: 0.0) * (it.stok ?: 0.0) }
                // The subtotal quantity sits in the Satuan column and the value in the HPP column.
                rows.add(listOf("Subtotal: ${group.size} item", "", "${fmtRep(subTotalQty)} qty", "", "Rp ${fmtRep(subTotalNilai)}", ""))
            }

            // Grand total
            val totalQty = items.sumOf { it.stok ?: 0.0 }
            // This equals the sum of all subtotals, since every filtered item belongs to exactly
            // one group.
            val totalNilai = items.sumOf { (it.hpp ?: 0.0) * (it.stok ?: 0.0) }
            rows.add(listOf("TOTAL: ${items.size} item", "", "${fmtRep(totalQty)} qty", "", "Rp ${fmtRep(totalNilai)}", ""))

            call.respond(
                BoRepData(
                    true,
                    "",
                    title = "STOK PER KATEGORI OBAT",
                    subtitle = "Periode: $dari s/d $sampai",
                    headers = listOf("Kode", "Nama", "Satuan", "Stok", "HPP", "Nilai"),
                    rows = rows
                )
            )
        }
    }
}
