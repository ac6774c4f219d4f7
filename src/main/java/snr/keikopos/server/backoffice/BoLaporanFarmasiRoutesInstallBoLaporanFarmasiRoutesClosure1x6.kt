/*
 * Handles a back-office report request: it reads the email and period from the query and resolves
 * the tenant database through RegistryService. It then lists the batches that the batch DAO
 * returns as expired as of today. Each batch becomes a six-column row with its item name and loss
 * value (stock times cost), and a final row carries the summed loss. A missing email or an unknown
 * tenant ends the call early with an error status.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate
import snr.keikopos.server.RegistryService

// Report of expired medicine batches with the total loss value per tenant database.
internal class BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesClosure1x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val dari = call.request.queryParameters["dari"]?.trim() ?: ""
            // Missing parameters become empty strings rather than null. dari and sampai go into
            // the period label.
            val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""

            if (email.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email wajib diisi"))
                return
            }

            val tenantDb = registryService.getTenantDb(email)
            if (tenantDb == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagal("Database toko tidak ditemukan"))
                return
            }

            // LocalDate.toString gives ISO year-month-day text, which is passed to the DAO as the
            // cutoff.
            val today = LocalDate.now().toString()
            val expired = tenantDb.batchStockDao().selectExpired(today)

            // Deleted items are left out, so their batches get an empty name. For a duplicate
            // kode, associateBy keeps the last item.
            val barangMap = tenantDb.barangDao().selectAllVBarang()
                .filter { it.isDeleted == 0 }
                .associateBy { it.kode }

            val rows: MutableList<List<String>> = mutableListOf()

            var totalKerugian = 0.0
            expired.forEach { b ->
                val barang = barangMap[b.kodeBarang]
                // For example, stok 4 and hpp 2500.0 give nilai 10000.0, which is added to the
                // running total.
                val nilai = b.stok * b.hpp
                totalKerugian += nilai
                rows.add(
                    listOf(
                        b.kodeBarang,
                        barang?.nama ?: "",
                        b.noBatch,
                        b.tglExpired ?: "-",
                        fmtRep(b.stok),
                        fmtRep(nilai)
                    )
                )
            }

            // This row is always appended, so an empty result still ends with a zero total.
            rows.add(
                listOf(
                    "TOTAL KERUGIAN",
                    "",
                    "",
                    "",
                    "",
                    "Rp ${fmtRep(totalKerugian)}"
                )
            )

            val periode = "Periode: $dari s/d $sampai"
            val resp = BoRepData(
                true,
                "",
                "OBAT KADALUARSA",
                periode,
                listOf("Kode", "Nama", "Batch", "Kadaluarsa", "Stok", "Nilai"),
                emptyList(),
                rows
            )
            call.respond(resp)
        }
    }
}
