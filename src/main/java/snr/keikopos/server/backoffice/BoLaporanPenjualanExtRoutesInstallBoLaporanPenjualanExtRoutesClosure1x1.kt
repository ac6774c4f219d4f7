/*
 * Serves a sales summary report for one store and period as a suspend handler over RoutingContext.
 * It requires the email, dari and sampai query parameters, finds the store database through
 * registryService by email, and pulls filtered heads and details through dataTerfilter. Totals
 * from both lists become label/value rows in a BoRepData response. Missing parameters end with 400
 * and an unknown store with 404, each with a gagal message, before any data is read.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond

import snr.keikopos.server.RegistryService

internal class BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesClosure1x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(p1: RoutingContext) {
        with(p1) {
            // Trimming before orEmpty makes absent and whitespace-only values alike blank, so both
            // fail the check below.
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
            val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email, dari, dan sampai wajib diisi"))
                return
            }
            // A null result means no database is registered for this email, which is answered with
            // 404.
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagal("Database toko tidak ditemukan"))
                return
            }

            val filterCust = call.request.queryParameters["customer"]?.trim().orEmpty()
            val filterBrg  = call.request.queryParameters["barang"]?.trim().orEmpty()
            val filterJenis = call.request.queryParameters["jenis"]?.trim().orEmpty()
            val filterLokasi = call.request.queryParameters["lokasi"]?.trim().orEmpty()
            // Absent optional filters are passed as empty strings, and the fifth argument is
            // always empty here.
            val (heads, details) = dataTerfilter(db, dari, sampai, filterCust, "", filterBrg, filterJenis, filterLokasi)

            // Ringkasan penuh
            val totalBruto = heads.sumOf { it.total }
            val diskonItem = details.sumOf { it.subDiscount.nRep() }
            val diskonAkhir = heads.sumOf { it.discAkhir.nRep() }
            val charge = heads.sumOf { it.charge.nRep() }
            // Only the end-of-note discount is subtracted; item discounts get their own row but
            // are not deducted. Example: bruto 1000, discAkhir 100 and charge 50 give 950.
            val netSales = totalBruto - diskonAkhir + charge
            val hpp = details.sumOf { it.subHpp.nRep() }
            val labaKotor = netSales - hpp
            val jumlahTrx = heads.size
            // Net sales of zero or below yield 0.0 instead of dividing; labaKotor 190 over
            // netSales 950 gives 20.0.
            val margin = if (netSales > 0) (labaKotor / netSales) * 100 else 0.0
            // With no transactions the average is 0.0, which avoids division by zero.
            val rataNota = if (jumlahTrx > 0) netSales / jumlahTrx else 0.0

            call.respond(BoRepData(
                true,
                "",
                title = "LAPORAN PENJUALAN",
                subtitle = "Periode: $dari s/d $sampai",
                headers = listOf("Keterangan", "Nilai"),
                rows = listOf(
                    listOf("Total Penjualan (Bruto)", fmtRep(totalBruto)),
                    listOf("Diskon Item", fmtRep(diskonItem)),
                    listOf("Diskon Akhir Nota", fmtRep(diskonAkhir)),
                    listOf("Biaya / Charge", fmtRep(charge)),
                    listOf("Penjualan Bersih (Net Sales)", fmtRep(netSales)),
                    listOf("HPP", fmtRep(hpp)),
                    listOf("Laba Kotor", fmtRep(labaKotor)),
                    listOf("Margin (%)", fmtRep(margin)),
                    listOf("Jumlah Transaksi", jumlahTrx.toString()),
                    listOf("Rata-rata per Nota", fmtRep(rataNota)),
                ),
            ))
        }
    }
}
