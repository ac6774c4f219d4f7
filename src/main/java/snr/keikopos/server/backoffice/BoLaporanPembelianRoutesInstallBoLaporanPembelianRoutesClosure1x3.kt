/*
 * Builds a per-supplier purchase report for one tenant and answers a Ktor request with it. Query
 * parameters are checked first, then the tenant database is found. Non-deleted purchase heads in
 * the period are loaded and sorted, and their non-deleted details are fetched in batches and
 * indexed by noTrx. Heads are grouped by supplier name, and each nota becomes detail rows.
 * Supplier totals add up to a grand total, returned in one BoRepData.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.*
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.penjualan.konvensiSubTotalBeliEntityShared
import snr.keikopos.shared.penjualan.subTotalBrutoBeliShared
import snr.keikopos.shared.penjualan.totalNettoNotaBeliShared

// ─── Laporan Pembelian per Supplier ─────────────────────────────────────────
// Query params: email, dari, sampai (wajib), supplier (opsional, kosong = semua)

internal class BoLaporanPembelianRoutesInstallBoLaporanPembelianRoutesClosure1x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email    = call.request.queryParameters["email"]?.trim()    ?: ""
            val dari     = call.request.queryParameters["dari"]?.trim()     ?: ""
            val sampai   = call.request.queryParameters["sampai"]?.trim()   ?: ""
            val filterSup = call.request.queryParameters["supplier"]?.trim() ?: ""

            // Missing parameters became "" above, so absent and whitespace-only values both end
            // here with 400. The return stops the handler, so only one response is sent.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoRepData(false, "email, dari, dan sampai wajib diisi", "", ""))
                return
            }

            // A null tenant database for the email gives 404 before any DAO is used.
            val tokoDb = registryService.getTenantDb(email)
            if (tokoDb == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoRepData(false, "Database toko tidak ditemukan", "", ""))
                return
            }

            val beliDao = tokoDb.beliDao()
            // akhirHariBeli derives the period's upper bound from sampai, while dari is passed on
            // unchanged.
            val akhir = akhirHariBeli(sampai)

            // Deleted heads are dropped. A blank supplier filter keeps every head; otherwise only
            // heads whose supplier equals it exactly stay.
            val allHeads = beliDao.selectHeadsByPeriod(dari, akhir)
                .filter { it.isDeleted == 0 }
                .filter { filterSup.isBlank() || it.supplier == filterSup }
                .sortedWith(BoLaporanPembelianRoutesInstallBoLaporanPembelianRoutesInvokeSuspendInlinedSortedByClosure1x3x1())

            // Detail diambil per 500 nota
            val detMap: Map<String, List<BeliDetailEntity>> = if (allHeads.isEmpty()) emptyMap() else {
                val notas = allHeads.map { it.noTrx }
                // Nota numbers are queried in batches of at most 500, so 1,200 notas make three
                // calls of 500, 500 and 200. Deleted detail rows are dropped afterwards.
                val detChunks = notas.chunked(500)
                detChunks.flatMap { chunk -> tokoDb.beliDao().selectDetailsByNoTrxList(chunk) }
                    .filter { it.isDeleted == 0 }
                    .groupBy { it.noTrx }
            }

            val groups = mutableListOf<BoRepGroup>()
            var grandTotal = 0.0

            // groupBy keeps first-seen order, so supplier groups follow the sorted heads. A null
            // namaSupplier is grouped under "-".
            val supplierMap = allHeads.groupBy { it.namaSupplier ?: "-" }

            val supplierDao = tokoDb.supplierDao()
            val allSuppliers = supplierDao.selectAllList()
            // If two suppliers share a name, the later kode wins. A name with no match shows "-"
            // as its kode.
            val kodeBySupNama = allSuppliers.associate { (it.nama ?: "") to it.kode }

            for ((namaSupplier, heads) in supplierMap) {
                val detailRows = mutableListOf<List<String>>()
                var totalSupplier = 0.0
                for (head in heads) {
                    val details = detMap[head.noTrx] ?: emptyList()
                    // A nota without detail rows gives one row with "-" in the item columns. Its
                    // netto comes from the head total, discount and discAkhir.
                    if (details.isEmpty()) {
                        val netto = totalNettoNotaBeliShared(head.total, head.discount, head.discAkhir)
                        detailRows.add(listOf(
                            head.noTrx, head.tanggal ?: "", "-", "-", "-", fmtRep(netto)
                        ))
                        totalSupplier += netto
                    } else {
                        // konv is computed once per nota from all its details and used for every
                        // line below.
                        val konv = konvensiSubTotalBeliEntityShared(details)
                        var notaTotal = 0.0
                        // idx starts at 0, so the first item label reads "1 - kode nama".
                        for ((idx, d) in details.withIndex()) {
                            val brutto = subTotalBrutoBeliShared(d.subTotal, d.subDiscount, konv)
                            // Line netto is brutto minus the line discount. For example, brutto
                            // 100,000 with subDiscount 5,000 gives 95,000. A null discount
                            // subtracts nothing.
                            val netto = brutto - (d.subDiscount ?: 0.0)
                            notaTotal += netto
                            detailRows.add(listOf(
                                head.noTrx, head.tanggal ?: "",
                                "${idx + 1} - ${d.kodeBarang ?: ""} ${d.namaBarang ?: ""}",
                                fmtRep(d.qty ?: 0.0), fmtRep(d.hpp ?: 0.0), fmtRep(netto)
                            ))
                        }
                        // The nota subtotal starts from the sum of line nettos, passes null for
                        // the head discount and applies only head.discAkhir. This value, not the
                        // raw sum, goes into the supplier total.
                        val notaNetto = totalNettoNotaBeliShared(notaTotal, null, head.discAkhir)
                        detailRows.add(listOf("", "", "Subtotal Nota", "", "", fmtRep(notaNetto)))
                        totalSupplier += notaNetto
                    }
                }

                // Each supplier total is the sum of its nota subtotals or head-based nettos.
                grandTotal += totalSupplier
                groups.add(BoRepGroup(
                    headColumns = listOf("Kode", "Supplier", "Total"),
                    headData   = listOf(kodeBySupNama[namaSupplier] ?: "-", namaSupplier, fmtRep(totalSupplier)),
                    detailHeaders = listOf("Nota", "Tanggal", "Barang", "Qty", "Harga", "Subtotal"),
                    detailRows  = detailRows,
                    subtotalRow    = listOf("", "", "TOTAL $namaSupplier", "", "", fmtRep(totalSupplier))
                ))
            }

            // Success uses the default status. The footer puts the grand total in the last of six
            // columns, matching detailHeaders.
            call.respond(
                BoRepData(
                    success = true,
                    "",
                    title = "LAPORAN PEMBELIAN PER SUPPLIER",
                    subtitle = "Periode: $dari s/d $sampai",
                    footers = listOf("GRAND TOTAL", "", "", "", "", fmtRep(grandTotal)),
                    groups = groups
                )
            )
        }
    }
}
