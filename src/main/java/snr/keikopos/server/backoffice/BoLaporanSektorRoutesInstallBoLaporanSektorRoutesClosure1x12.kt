/*
 * Builds the output-VAT report for one tenant from the email, dari and sampai query parameters. It
 * finds the tenant database through RegistryService, loads that period's sales heads, and keeps
 * only those with positive PPN. Those become five-column rows, and their DPP and PPN sums go in
 * the footer.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// ══════════════════════════════════════════════════════════════════════════════
// LAPORAN PPN KELUARAN
// Sumber : transaksi jual dalam periode, hanya yang PPN > 0
// ══════════════════════════════════════════════════════════════════════════════

internal class BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x12(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call

        val email  = call.request.queryParameters["email"]?.trim()  ?: ""
        val dari   = call.request.queryParameters["dari"]?.trim()   ?: ""
        val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""

        // Parameters are trimmed first, so whitespace-only values count as missing and get a 400
        // before any database lookup.
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, gagal("email, dari, dan sampai wajib diisi")); return
        }

        // An unknown email gets a 404 and ends the request.
        val db  = registryService.getTenantDb(email)
                ?: run { call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan")); return }
        val dao = db.jualDao()

        // A null PPN counts as zero and is dropped, so both totals cover only the rows kept.
        val allTrx = dao.selectHeadsByPeriod(dari, akhirHari(sampai))
            .filter { (it.ppnAmount ?: 0.0) > 0.0 }

        // The date is cut to its first ten characters, and a null date or customer becomes an
        // empty cell.
        val rows      = allTrx.map { t -> listOf(t.noTrx, t.tanggal?.take(10) ?: "", t.namaCustomer ?: "", fmtRep(t.dpp ?: 0.0), fmtRep(t.ppnAmount ?: 0.0)) }
        val totalDpp  = allTrx.sumOf { it.dpp ?: 0.0 }
        val totalPpn  = allTrx.sumOf { it.ppnAmount ?: 0.0 }

        // Rows and footer match the five headers, and the footer's blanks fill the date and
        // customer columns.
        call.respond(
            BoRepData(
                true,
                "",
                "PPN KELUARAN",
                "Periode: $dari s/d $sampai",
                listOf("No. Trx", "Tanggal", "Lawan Transaksi", "DPP", "PPN"),
                rows     = rows,
                footers   = listOf("TOTAL", "", "", fmtRep(totalDpp), fmtRep(totalPpn))
            )
        )
    }
}
