/*
 * Builds a sales report without product detail. It checks the required query parameters and finds
 * the tenant database by email. It then takes the first part of the filtered data, sorts it with
 * the comparator, and answers with one text row per transaction plus a grand-total footer. The
 * class itself serves as the suspend route handler.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.server.RegistryService

// ─────────────────────────────────────────────────────────────────────────────
//  LAPORAN PENJUALAN  –  versi tanpa detail produk
//  Parameter: email, dari, sampai (wajib), customer, barang, jenis, lokasi (opsional)
//  Columns   : Tanggal, No.Trx, Customer, Total, Bayar, Sisa
// ─────────────────────────────────────────────────────────────────────────────
internal class BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesClosure1x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call

        // A missing parameter becomes "" after trimming, so a whitespace-only value fails the
        // blank check below just like an absent one.
        val email   = call.request.queryParameters["email"]?.trim()   ?: ""
        val dari    = call.request.queryParameters["dari"]?.trim()    ?: ""
        val sampai  = call.request.queryParameters["sampai"]?.trim()  ?: ""

        // This check runs before the tenant lookup, so a request without dates never reaches the
        // registry.
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            // The status is set before the body is sent, and the return ends the handler.
            return call.respond(gagal("email, dari, dan sampai wajib diisi"))
        }

        // A null result means no database exists for this email, which is answered with 404.
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            call.response.status(HttpStatusCode.NotFound)
            return call.respond(gagal("Database toko tidak ditemukan"))
        }

        val customer = call.request.queryParameters["customer"]?.trim() ?: ""
        val barang   = call.request.queryParameters["barang"]?.trim()   ?: ""
        val jenis    = call.request.queryParameters["jenis"]?.trim()    ?: ""
        val lokasi   = call.request.queryParameters["lokasi"]?.trim()   ?: ""

        // Absent optional filters are passed as "", the fifth argument is always "", and only the
        // first component of the result is used.
        val fHeads = dataTerfilter(tenantDb, dari, sampai, customer, "", barang, jenis, lokasi).first
            .sortedWith(BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesInvokeSuspendInlinedSortedByClosure1x2x1())

        val periode = "Periode: $dari s/d $sampai"

        // Header kolom — tidak ada Qty/Satuan karena tanpa detail
        val headers = listOf("Tanggal", "No.Trx", "Customer", "Total", "Bayar", "Sisa")
        val title   = "LAPORAN PENJUALAN (TANPA DETAIL)"

        val rows: List<List<String>> = fHeads.map { h ->
            val nama = (h.namaCustomer ?: "").trim()
            // A null or blank customer name, such as "  " that trims to "", is shown as "UMUM".
            listOf(
                h.tanggal ?: "",
                h.noTrx,
                if (nama.isBlank()) "UMUM" else nama,
                h.total.fmtRep(),
                nRep(h.bayar).fmtRep(),
                nRep(h.sisa).fmtRep()
            )
        }

        // Grand total saja
        val totals = listOf(
            "TOTAL","","",
            fHeads.sumOf { it.total }.fmtRep(),
            fHeads.sumOf { nRep(it.bayar) }.fmtRep(),
            fHeads.sumOf { nRep(it.sisa) }.fmtRep()
        )

        // The footer sums the same nRep values as the rows, so each total matches its column. With
        // no matching transactions the rows are empty and every sum is zero.
        call.respond(BoRepData(
            success   = true,
            message   = "",
            title     = title,
            subtitle   = periode,
            headers   = headers,
            rows      = rows,
            footers    = totals
        ))
    }
}
