/*
 * Serves a sales summary grouped by customer price type over a date range. It reads query
 * parameters and resolves the tenant database from the email. Each customer code is mapped to its
 * price type, and non-deleted sales heads in the period are loaded. It optionally keeps one type,
 * then groups, counts and sums them into a BoRepData table with a totals footer.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.server.RegistryService

/**
 * Laporan Penjualan per Tipe Customer (Perapian). Harian-only (head).
 *
 * Grouping dari head.Customer → master customer.TipeHarga. Filter opsional by tipe
 * ("" = Semua). Output satu tabel ringkasan: Tipe, Jumlah Transaksi, Total — biar
 * filter keluar = cuma tipe terpilih, plus baris TOTAL.
 */
internal class BoLaporanPerapianRoutesInstallBoLaporanPerapianRoutesClosure1x2(
    private val registry: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val dari  = call.request.queryParameters["dari"]?.trim() ?: ""
            val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
            val tipe  = call.request.queryParameters["tipe"]?.trim() ?: ""
            // Values are checked after trimming, so whitespace-only input also gets 400; tipe may
            // be omitted.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest); call.respond(gagal("email, dari, dan sampai wajib diisi")); return
            }
            // An email with no tenant database ends the request with 404 before any query runs.
            val db = registry.getTenantDb(email)
                ?: run { call.response.status(HttpStatusCode.NotFound); call.respond(gagal("Database toko tidak ditemukan")); return }

            val custTipe = db.customerDao().selectAllList().associate { it.kode to (it.tipeHarga ?: "Standard") }
            // The end-of-day time is appended to sampai so the upper bound takes in that whole
            // last day.
            val heads = db.jualDao().selectHeadsByPeriod(dari, "$sampai 23:59:59").filter { it.isDeleted == 0 }
            // A null customer, an unknown code and a null tipeHarga all resolve to "Standard".
            fun tipeOf(h: JualHeadEntity) = custTipe[h.customer ?: ""] ?: "Standard"

            // A blank tipe keeps every head; otherwise the match is exact and case-sensitive.
            val filtered = heads.filter { tipe.isBlank() || tipeOf(it) == tipe }
            // Each Triple is (type, summed total, head count); heads of 100 and 50 with type A
            // give ("A", 150, 2), and rows are sorted by total, largest first.
            val rows = filtered.groupBy(::tipeOf)
                .map { (t, hs) -> Triple(t, hs.sumOf { it.total }, hs.size) }
                .sortedByDescending { it.second }

            // The footer sums the grouped rows, so under a filter it totals only the chosen type.
            call.respond(
                BoRepData(
                    true,
                    "",
                    title = "PENJUALAN PER TIPE CUSTOMER",
                    subtitle = "Periode: $dari s/d $sampai",
                    headers = listOf("Tipe Customer", "Transaksi", "Total"),
                    rows = rows.map { listOf(it.first, it.third.toString(), fmtRep(it.second)) },
                    footers = listOf("TOTAL", rows.sumOf { it.third }.toString(), fmtRep(rows.sumOf { it.second })),
                ),
            )
        }
    }
}
