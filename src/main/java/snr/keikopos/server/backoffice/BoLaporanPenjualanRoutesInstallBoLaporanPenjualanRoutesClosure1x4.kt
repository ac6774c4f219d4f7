/*
 * Builds a yearly sales report broken down by month for one tenant, found by the email query
 * parameter, for the year named by the dari query parameter. Sale heads and details for the whole
 * year are loaded once and grouped by the "yyyy-MM" prefix of their tanggal. Each month then reads
 * its own group. Missing input answers 400 and an unknown tenant answers 404, both through
 * gagalData and before any query runs.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanPenjualanRoutesInstallBoLaporanPenjualanRoutesClosure1x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.request.queryParameters["email"]?.trim() ?: ""
        val dari  = call.request.queryParameters["dari"]?.trim()  ?: ""
        val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
        // Only email and dari are required; if either is blank the request ends here with 400.
        if (email.isBlank() || dari.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(gagalData("email dan dari wajib diisi")); return
        }
        val db = registryService.getTenantDb(email) ?: run {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(gagalData("Database toko tidak ditemukan")); return
        }
        // The report year is the first four characters of "dari"
        val thn   = dari.take(4)
        val start = "$thn-01-01"
        val end   = "$thn-12-31 23:59:59"
        // Only heads with isDeleted == 0 count as notes.
        val allHeadsYear = db.jualDao().selectHeadsByPeriod(start, end).filter { it.isDeleted == 0 }
        val allDetsYear  = db.jualDao().selectDetailsByPeriod(start, end)
        // A null tanggal groups under "", which matches no month key, so such records appear only
        // in the footer totals.
        val headsByMonth = allHeadsYear.groupBy { (it.tanggal ?: "").take(7) }
        val detsByMonth  = allDetsYear.groupBy  { (it.tanggal ?: "").take(7) }
        val rows = (1..12).map { bulan ->
            val kunci = "$thn-${bulan.toString().padStart(2, '0')}"
            val jlhNota  = headsByMonth[kunci]?.size ?: 0
            val dets     = detsByMonth[kunci] ?: emptyList()
            val totalJual = dets.sumOf { nRep(it.subTotal) }
            val diskon_   = dets.sumOf { nRep(it.subDiscount) }
            val totalHpp  = dets.sumOf { nRep(it.subHpp) }
            val labaKotor = totalJual - totalHpp
            // For example, sales of 200 and HPP of 150 give a gross profit of 50 and a margin of
            // 25.0. A month with no sales gets 0.0 so there is no division by zero.
            val margin    = if (totalJual > 0) (labaKotor / totalJual * 100.0) else 0.0
            listOf(
                NAMA_BULAN[bulan - 1],
                jlhNota.toString(),
                fmtRep(totalJual), fmtRep(diskon_), fmtRep(totalHpp),
                fmtRep(labaKotor), fmtRep(margin)
            )
        }
        // Footer totals are summed from the whole-year lists, not from the twelve rows.
        val grandJual  = allDetsYear.sumOf { nRep(it.subTotal) }
        val grandHpp   = allDetsYear.sumOf { nRep(it.subHpp) }
        val grandLaba  = grandJual - grandHpp
        call.respond(BoRepData(true, "", "LAPORAN PENJUALAN BULANAN PER TAHUN",
            "Tahun: $thn (bulan ke bulan, Januari s/d Desember)",
            headers = listOf("Bulan","Jml Nota","Penjualan","Diskon","HPP","Laba Kotor","Margin %"),
            rows = rows,
            footers = listOf("TOTAL", allHeadsYear.size.toString(),
                fmtRep(grandJual), fmtRep(allDetsYear.sumOf { nRep(it.subDiscount) }), fmtRep(grandHpp),
                fmtRep(grandLaba), fmtRep(if (grandJual>0) grandLaba/grandJual*100.0 else 0.0))))
    }
}
