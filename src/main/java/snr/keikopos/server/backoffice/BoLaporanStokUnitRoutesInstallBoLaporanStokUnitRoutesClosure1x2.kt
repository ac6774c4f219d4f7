/*
 * Answers a stock-per-supplier report request. It validates the query parameters and finds the
 * tenant database by email. It then loads active items, supplier and category names, stock totals
 * per code, and quantities sold in the period. From these it builds one report group per supplier,
 * each with detail rows, a subtotal row and a head summary, and adds a grand-total footer.
 * Supplier groups and items within a group are ordered by separate comparator classes. Rows are
 * split by product type and category through denganJudulJenisRep. All totals are local to one
 * request.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Laporan Stok per Supplier (per-toko): barang aktif dikelompokkan per supplier,
 * dengan order, nilai order, terjual, sisa stok, dan nilai stok.
 */
internal class BoLaporanStokUnitRoutesInstallBoLaporanStokUnitRoutesClosure1x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // Missing parameters become empty strings, so the blank check below catches both
            // absent and whitespace-only values. An empty supplier means no supplier filter is
            // applied.
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val dari = call.request.queryParameters["dari"]?.trim() ?: ""
            val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
            val supplier = call.request.queryParameters["supplier"]?.trim() ?: ""
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                return call.respond(gagal("email, dari, dan sampai wajib diisi"))
            }
            // No tenant database for the email gives a 404 response with a failure body instead of
            // an exception.
            val tenantDb = registryService.getTenantDb(email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                return call.respond(gagal("Database toko tidak ditemukan"))
            }
            // An end value of at most 10 characters is treated as a bare date and pushed to the
            // last second of that day, so sales on the end date are included. Longer values are
            // passed through unchanged.
            val sampaiLengkap = if (sampai.length <= 10) "$sampai 23:59:59" else sampai

            // Barang aktif: belum dihapus dan status bukan 0.
            val barang = tenantDb.barangDao().selectAllVBarang().filter { it.isDeleted == 0 && it.status != 0 }
            // Maps supplier code to name, falling back to the code when the name is null. Deleted
            // suppliers are left out, so their codes later show as the raw code.
            val namaSupplier = tenantDb.supplierDao().selectAllList()
                .filter { it.isDeleted == 0 }.associate { it.kode to (it.nama ?: it.kode) }
            val namaJenis = tenantDb.jenisDao().selectAllList()
                .filter { it.isDeleted == 0 }.associate { it.kode to (it.nama ?: it.kode) }
            // Stok per kode dari semua barang yang belum dihapus.
            val stokPerKode = tenantDb.barangDao().selectAllVBarang().filter { it.isDeleted == 0 }
                .groupBy { it.kode }.mapValues { (_, v) -> v.sumOf { it.stok ?: 0.0 } }
            // Qty terjual per barang dalam periode
            val terjualPerKode = tenantDb.jualDao().selectDetailsByTanggalRange(dari, sampaiLengkap)
                .groupBy { it.kodeBarang ?: "" }
                .mapValues { (_, v) -> v.sumOf { it.qty ?: 0.0 } }

            // There are nine detail columns, and headerDetail.size is passed to
            // denganJudulJenisRep. The subtotal and footer rows are also nine cells long and must
            // stay aligned to these columns.
            val headerDetail = listOf("Kode", "Nama Barang", "Satuan", "Order", "Nilai Order", "HPP", "Terjual", "Sisa Stok", "Nilai Stok")
            // The supplier filter compares the code exactly. Items whose supplier is null or blank
            // share the "" key and appear as "(Tanpa Supplier)".
            val perSupplier = barang.filter { b -> supplier.isBlank() || b.supplier == supplier }
                .groupBy { it.supplier?.takeIf { s -> s.isNotBlank() } ?: "" }
                .toList().sortedWith(BoLaporanStokUnitRoutesInstallBoLaporanStokUnitRoutesInvokeSuspendInlinedSortedByClosure1x2x1(namaSupplier))

            // Order per barang = max(terjual - stok, 0). Nilai order = qty order × HPP.
            fun hitungOrder(terjual: Double, stok: Double): Double {
                // Worked example: sold 12 with stock 5 gives an order of 7, while sold 3 with
                // stock 5 gives 0.
                return if (terjual > stok) terjual - stok else 0.0
            }

            val groups = mutableListOf<BoRepGroup>()
            var grandNilai = 0.0
            var grandTerjual = 0.0
            var grandOrder = 0.0
            var grandNilaiOrder = 0.0
            // Order and value figures are computed here for the totals and again in the detail-row
            // lambda below. Both use the same lookups, so they must be changed together or
            // subtotals will not match the rows.
            for ((kodeSupplier, items) in perSupplier) {
                val nama = if (kodeSupplier.isBlank()) "(Tanpa Supplier)" else (namaSupplier[kodeSupplier] ?: kodeSupplier)
                var totalNilai = 0.0
                var totalTerjual = 0.0
                var totalOrder = 0.0
                var totalNilaiOrder = 0.0
                for (b in items.sortedWith(BoLaporanStokUnitRoutesInstallBoLaporanStokUnitRoutesInvokeSuspendInlinedSortedByClosure1x2x2())) {
                    // Stock is the sum over all non-deleted items sharing this code, including
                    // inactive ones. A code without an entry counts as zero.
                    val stok = stokPerKode[b.kode] ?: 0.0
                    val hpp = b.hpp ?: 0.0
                    val terjual = terjualPerKode[b.kode] ?: 0.0
                    val order = hitungOrder(terjual, stok)
                    // Worked example: stock 4 with hpp 2500 adds 10000 to the stock value.
                    totalNilai += stok * hpp
                    totalTerjual += terjual
                    totalOrder += order
                    totalNilaiOrder += order * hpp
                }
                grandNilai += totalNilai
                grandTerjual += totalTerjual
                grandOrder += totalOrder
                grandNilaiOrder += totalNilaiOrder

                groups.add(
                    // Nilai Stok selalu di kolom terakhir.
                    BoRepGroup(
                        headColumns = listOf("Supplier", "Order", "Nilai Order", "Terjual", "Nilai Stok"),
                        headData = listOf(nama, fmtRep(totalOrder), fmtRep(totalNilaiOrder), fmtRep(totalTerjual), fmtRep(totalNilai)),
                        detailHeaders = headerDetail,
                        detailRows = denganJudulJenisRep(items.sortedWith(BoLaporanStokUnitRoutesInstallBoLaporanStokUnitRoutesInvokeSuspendInlinedSortedByClosure1x2x2()), { it.tipeProduk }, { it.jenis }, headerDetail.size, { judulJenisRep(it, namaJenis) }) { b ->
                            val stok = stokPerKode[b.kode] ?: 0.0
                            val hpp = b.hpp ?: 0.0
                            val terjual = terjualPerKode[b.kode] ?: 0.0
                            val order = hitungOrder(terjual, stok)
                            listOf(
                                b.kode, b.nama ?: "", b.satuan ?: "",
                                fmtRep(order), fmtRep(order * hpp), fmtRep(hpp), fmtRep(terjual), fmtRep(stok), fmtRep(stok * hpp)
                            )
                        }.component1(),
                        subtotalRow = listOf("", "TOTAL $nama", "", fmtRep(totalOrder), fmtRep(totalNilaiOrder), "", fmtRep(totalTerjual), "", fmtRep(totalNilai))
                    )
                )
            }
            // The flag true and the empty message mark success. Footer cells line up with the nine
            // detail columns, leaving blanks under the text and HPP columns.
            call.respond(
                BoRepData(
                    true,
                    "",
                    "Stok per Supplier",
                    "Periode $dari s/d $sampai — barang per supplier, jumlah terjual, sisa stok, dan nilai stok",
                    footers = listOf("GRAND TOTAL", "", "", fmtRep(grandOrder), fmtRep(grandNilaiOrder), "", fmtRep(grandTerjual), "", fmtRep(grandNilai)),
                    groups = groups
                )
            )
        }
    }
}
