/*
 * Builds a purchase-tax report for one tenant over a date range from the email, dari and sampai
 * query parameters. It looks up the tenant database through RegistryService, reads purchase heads
 * for the period and keeps those with positive PPN. It answers with one formatted BoRepData table,
 * or with a gagal payload when input or the database is missing.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// PPN Masukan: kumpulkan faktur beli dengan PPN > 0 dalam periode -> kolom
//                   No. Trx | Tanggal | Lawan Transaksi | DPP | PPN
// BoRepData satu tabel, baris "TOTAL" di ringkasan (= SUM kolom DPP & PPN).
internal class BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x13(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
            val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
            // Values are trimmed first, so a parameter of only spaces counts as missing; the
            // explicit return stops any lookup after the 400 response.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email, dari, dan sampai wajib diisi")); return
            }

            // A null tenant database ends the request with 404 before any DAO is touched.
            val tenantDb = registryService.getTenantDb(email)
            if (tenantDb == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagal("Database toko tidak ditemukan")); return
            }
            val dao = tenantDb.beliDao()

            // Only the upper bound goes through akhirHari; dari is passed as given, and the
            // subtitle still shows the raw sampai.
            val s = akhirHari(sampai)
            // A null ppnAmount counts as 0.0, so heads with null, zero or negative PPN are all
            // dropped.
            val heads = dao.selectHeadsByPeriod(dari, s).filter { (it.ppnAmount ?: 0.0) > 0.0 }

            // ── satu tabel, angka sudah ter-format ────────
            val rows = heads.map { h ->
                listOf(
                    h.noTrx,
                    h.tanggal?.take(10) ?: "",
                    h.namaSupplier ?: "",
                    fmtRep(h.dpp ?: 0.0),
                    fmtRep(h.ppnAmount ?: 0.0)
                )
            }
            // Totals sum the raw doubles rather than the formatted cells, so a row with dpp 100.0
            // and one with null dpp gives 100.0.
            val totalDpp = heads.sumOf { it.dpp ?: 0.0 }
            val totalPpn = heads.sumOf { it.ppnAmount ?: 0.0 }

            call.respond(
                BoRepData(
                    success = true,
                    message = "",
                    title = "PPN MASUKAN",
                    subtitle = "Periode: $dari s/d $sampai",
                    headers = listOf("No. Trx", "Tanggal", "Lawan Transaksi", "DPP", "PPN"),
                    rows = rows,
                    footers = listOf("TOTAL", "", "", fmtRep(totalDpp), fmtRep(totalPpn))
                )
            )
        }
    }
}
