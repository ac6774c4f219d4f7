/*
 * Builds a per-item sales ranking for one tenant over a date period and answers a Ktor route with
 * it. It reads and trims the query parameters and answers 400 when a required one is missing. It
 * looks up the tenant database through RegistryService and answers 404 when there is none. It then
 * loads the transaction heads and details for the period, groups the details by item code, and
 * responds with a BoRepData table plus a totals footer.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing parameter becomes an empty string, so the blank check below catches both a
            // missing value and one that is only whitespace.
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val dari = call.request.queryParameters["dari"]?.trim() ?: ""
            val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
            val barang = call.request.queryParameters["barang"]?.trim() ?: ""

            // barang is optional; when blank, every item is kept.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email, dari, dan sampai wajib diisi"))
                return
            }

            // The return inside run leaves invoke, so no second response is sent.
            val tenantDb = registryService.getTenantDb(email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagal("Database toko tidak ditemukan"))
                return
            }

            // Both queries use the same bounds, with sampai passed through akhirHari.
            val heads = tenantDb.jualDao().selectHeadsByPeriod(dari, akhirHari(sampai))
            val details = tenantDb.jualDao().selectDetailsByPeriod(dari, akhirHari(sampai))

            // Keep only details whose transaction header falls inside the period
            val noTrxSet = heads.map { it.noTrx }.toSet()
            val fDet = details
                .filter { it.noTrx in noTrxSet }
                .filter { barang.isBlank() || it.kodeBarang == barang }

            // Details with a null item code are grouped together under the empty-string key.
            val grouped = fDet.groupBy { it.kodeBarang ?: "" }
            val rows = grouped.map { (kode, items) ->
                val nmBarang = items.firstOrNull()?.namaBarang ?: kode
                val qty = items.sumOf { it.qty ?: 0.0 }
                val freq = items.size
                val nilai = items.sumOf { it.subTotal ?: 0.0 }
                listOf(nmBarang, fmtRep(qty), freq.toString(), fmtRep(nilai))
            }.sortedByDescending { it[1].replace(",", "").toDoubleOrNull() ?: 0.0 }

            call.respond(BoRepData(
                true,
                "",
                "MENU TERLARIS",
                "Periode: $dari s/d $sampai",
                listOf("Menu", "Total Qty", "Freq", "Total Nilai"),
                rows = rows,
                footers = listOf("TOTAL", fmtRep(fDet.sumOf { it.qty ?: 0.0 }), "",
                    fmtRep(fDet.sumOf { it.subTotal ?: 0.0 }))
            ))
        }
    }
}
