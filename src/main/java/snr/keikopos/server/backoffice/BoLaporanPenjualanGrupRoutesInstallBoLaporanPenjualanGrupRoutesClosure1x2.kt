/*
 * Builds a per-customer sales recap for a back-office request over a date range. It reads the
 * query parameters, answers 400 when email, dari or sampai is missing, and answers 404 when
 * registryService has no tenant database for the email. It then gets header and detail rows from
 * dataTerfilter and, when an item filter is set, keeps only headers that have a matching detail.
 * Headers are grouped by customer code, summed, and sorted by total, largest first. The result is
 * sent as a BoRepData table with a grand-total footer.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Rekap Penjualan per Customer.
 * Kalau ada isian di Jenis/Lokasi/Barang, ringkas cuma struk yang punya barang cocok.
 */
internal class BoLaporanPenjualanGrupRoutesInstallBoLaporanPenjualanGrupRoutesClosure1x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        // Each parameter is trimmed, and a missing one becomes empty, so a blank value and an
        // absent one are treated the same.
        val email = context.call.request.queryParameters["email"]?.trim().orEmpty()
        val dari = context.call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = context.call.request.queryParameters["sampai"]?.trim().orEmpty()
        val customerFilter = context.call.request.queryParameters["customer"]?.trim().orEmpty()
        val userFilter = context.call.request.queryParameters["user"]?.trim().orEmpty()
        // filter detail barang
        val jenisFilter = context.call.request.queryParameters["jenis"]?.trim().orEmpty()
        val lokasiFilter = context.call.request.queryParameters["lokasi"]?.trim().orEmpty()
        val barangFilter = context.call.request.queryParameters["barang"]?.trim().orEmpty()
        // Only these three are required; empty filters are passed on as empty strings.
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            context.call.respond(HttpStatusCode.BadRequest, gagal("email, dari, dan sampai wajib diisi"))
            return
        }
        val connection = registryService.getTenantDb(email)
        if (connection == null) {
            context.call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan"))
            return
        }
        val (heads, dets) = dataTerfilter(connection, dari, sampai, customerFilter, userFilter, barangFilter, jenisFilter, lokasiFilter)
        // kalau ada isian jenis/lokasi/barang, struk dibatasi ke yang punya detail barang cocok
        val adaFilterItem = jenisFilter.isNotBlank() || lokasiFilter.isNotBlank() || barangFilter.isNotBlank()
        val headsHasil = if (adaFilterItem) {
            // Duplicate transaction numbers collapse in the set, so a struk with several matching
            // items is counted once.
            val noTrxTerbatas = dets.map { it.noTrx }.toSet()
            heads.filter { it.noTrx in noTrxTerbatas }
        } else {
            heads
        }
        val setXR = headsHasil
        // A header with a null customer is grouped under "000".
        val perGrup = setXR.groupBy { it.customer ?: "000" }
        val ringkasan = perGrup.map {
            val daftar = it.value
            // The name comes from the first header in the group and falls back to "UMUM" when that
            // name is null.
            val nama = daftar.firstOrNull()?.namaCustomer ?: "UMUM"
            val total = daftar.sumOf { h -> h.total }
            // Holds (name, total, count); for example, struk totals of 10, 20 and 5 give (name,
            // 35, 3).
            Triple(nama, total, daftar.size)
        }
        val urut = ringkasan.sortedByDescending { it.second }
        context.call.respond(
            BoRepData(
                true,
                "",
                title = "REKAP PER CUSTOMER",
                subtitle = "Periode: $dari s/d $sampai",
                headers = listOf("Customer", "Transaksi", "Total"),
                rows = urut.map {
                    // The cell order matches headers: customer name, transaction count, then the
                    // formatted total.
                    listOf(it.first, it.third.toString(), fmtRep(it.second))
                },
                footers = listOf(
                    "TOTAL",
                    urut.sumOf { it.third }.toString(),
                    fmtRep(urut.sumOf { it.second })
                )
            )
        )
    }
}
