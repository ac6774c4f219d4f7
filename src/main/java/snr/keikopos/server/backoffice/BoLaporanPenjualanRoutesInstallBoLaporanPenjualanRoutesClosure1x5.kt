/*
 * Builds a daily sales report for one month as a Ktor route handler. It validates the query, looks
 * up the tenant database, and loads sale heads and details for the whole month while dropping rows
 * whose isDeleted is not 0. It then groups both lists by calendar day and walks every day of the
 * month, so days with no sales still get a row of zeros. While walking, it accumulates the month
 * totals that form the footer row.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Laporan penjualan HARIAN PER BULAN (query: email, dari=yyyy-MM).
 *
 * Breakdown PER TANGGAL dalam satu bulan (tanggal 1 .. akhir bulan dari `dari`) +
 * HPP & margin harian. Tiap baris = satu hari, baris ringkasan = TOTAL seluruh bulan.
 *
 * Tanggal dikelompokkan per hari = 10 karakter pertama ("yyyy-MM-dd").
 */
internal class BoLaporanPenjualanRoutesInstallBoLaporanPenjualanRoutesClosure1x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    /**
     * Each early exit sets the HTTP status before responding, so the failure body is sent with
     * that status.
     */
    override suspend fun invoke(routingContext: RoutingContext) {
        val email = routingContext.call.request.queryParameters["email"]?.trim() ?: ""
        val dari = routingContext.call.request.queryParameters["dari"]?.trim() ?: ""

        if (email.isEmpty() || dari.isEmpty()) {
            routingContext.call.response.status(HttpStatusCode.BadRequest)
            routingContext.call.respond(gagalData("email dan dari wajib diisi"))
            return
        }

        // A null tenant database ends the request with 404, and no query runs.
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            routingContext.call.response.status(HttpStatusCode.NotFound)
            routingContext.call.respond(gagalData("Database toko tidak ditemukan"))
            return
        }

        // Ambil tahun & bulan dari `dari` ("yyyy-MM"):
        val dariStr = dari.take(10)
        val bagian = dariStr.split("-")
        // Non-numeric parts fall back to year 0 and month 1. Any day part in dari is ignored, so
        // "2024-02-15" still selects all of February.
        val tahun = bagian.getOrNull(0)?.toIntOrNull() ?: 0
        val bulan = bagian.getOrNull(1)?.toIntOrNull() ?: 1
        val jumlahHari = jumlahHariBulanRep(tahun, bulan)

        val awal = "%04d-%02d-01".format(tahun, bulan)
        // The upper bound ends at 23:59:59 so that timestamped rows on the last day fall inside
        // the period.
        val akhir = "%04d-%02d-%02d 23:59:59".format(tahun, bulan, jumlahHari)

        val dao = tenantDb.jualDao()
        val heads = dao.selectHeadsByPeriod(awal, akhir).filter { it.isDeleted == 0 }
        val details = tenantDb.jualDao().selectDetailsByPeriod(awal, akhir).filter { it.isDeleted == 0 }

        // Kelompokkan per hari (tanggal di posisi 0..9):
        val headPerTgl = heads.groupBy { (it.tanggal ?: "").take(10) }
        // Details are grouped by their own tanggal field. Nota counts come only from heads, while
        // amounts come only from details.
        val detPerTgl = details.groupBy { (it.tanggal ?: "").take(10) }

        var totalNota = 0
        var tp = 0.0
        var td = 0.0
        var th = 0.0

        val tableRows: MutableList<List<String>> = mutableListOf()
        // Every day from 1 to jumlahHari gets a row, so the table length equals the month length.
        for (hari in 1..jumlahHari) {
            val tgl = "%04d-%02d-%02d".format(tahun, bulan, hari)
            val h = headPerTgl[tgl] ?: emptyList()
            val d = detPerTgl[tgl] ?: emptyList()
            val penjualan = d.sumOf { nRep(it.subTotal) }
            val diskon = d.sumOf { nRep(it.subDiscount) }
            val hpp = d.sumOf { nRep(it.subHpp) }
            val laba = penjualan - hpp
            // For example, penjualan 200000 and hpp 150000 give laba 50000 and a margin of 25.0.
            // Zero sales yield 0 instead of a division by zero.
            val margin = if (penjualan > 0) laba / penjualan * 100 else 0.0

            totalNota += h.size
            tp += penjualan
            td += diskon
            th += hpp

            tableRows.add(
                listOf(
                    tgl,
                    h.size.toString(),
                    fmtRep(penjualan),
                    fmtRep(diskon),
                    fmtRep(hpp),
                    fmtRep(laba),
                    fmtRep(margin)
                )
            )
        }

        val tl = tp - th
        // The monthly margin is computed from the summed totals rather than by averaging the daily
        // margins.
        val marginBulan = if (tp > 0) tl / tp * 100 else 0.0

        // The second positional argument is passed as an empty string.
        val report = BoRepData(
            success = true,
            "",
            title = "LAPORAN PENJUALAN HARIAN PER BULAN",
            subtitle = "Bulan: %02d/%04d (tanggal 1 s/d %d) — margin harian".format(bulan, tahun, jumlahHari),
            headers = listOf("Tanggal", "Jml Nota", "Penjualan", "Diskon", "HPP", "Laba Kotor", "Margin %"),
            rows = tableRows,
            footers = listOf(
                "TOTAL", totalNota.toString(), fmtRep(tp), fmtRep(td), fmtRep(th),
                fmtRep(tl), fmtRep(marginBulan)
            )
        )
        routingContext.call.respond(report)
    }
}
