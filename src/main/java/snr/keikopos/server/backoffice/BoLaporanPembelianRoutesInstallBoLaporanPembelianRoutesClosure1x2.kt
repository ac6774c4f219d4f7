/*
 * Builds a per-item purchase report for one tenant's database over a date range and sends it as
 * JSON. It reads email, dari and sampai from the query string, all required, plus an optional
 * barang item code. It loads the non-deleted purchase heads for the period and then their
 * non-deleted detail lines. The subtotal convention for each nota is worked out before the
 * optional item filter is applied. Lines are sorted and grouped by item code, each group with its
 * own detail and subtotal rows, and grand totals go in the footer. A Lok column appears only when
 * the tenant has more than one location.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.penjualan.KonvensiSubTotalBeliShared
import snr.keikopos.shared.penjualan.konvensiSubTotalBeliEntityShared
import snr.keikopos.shared.penjualan.subTotalBrutoBeliShared

/**
 * Route handler that invokes itself with the call's RoutingContext; its only state is the registry
 * used to find the tenant database.
 */
internal class BoLaporanPembelianRoutesInstallBoLaporanPembelianRoutesClosure1x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email  = call.request.queryParameters["email"]?.trim()  ?: ""
            val dari   = call.request.queryParameters["dari"]?.trim()   ?: ""
            val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
            val barang = call.request.queryParameters["barang"]?.trim() ?: ""

            // A missing parameter becomes an empty string and fails here with 400 before any
            // database is opened; a blank barang means all items.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                return call.respond(
                    HttpStatusCode.BadRequest,
                    BoRepData(success = false, message = "email, dari, dan sampai wajib diisi", title = "", subtitle = ""),
                )
            }
            // An email with no tenant database gets 404.
            val tenantDb = registryService.getTenantDb(email) ?: return call.respond(
                HttpStatusCode.NotFound,
                BoRepData(success = false, message = "Database toko tidak ditemukan", title = "", subtitle = ""),
            )

            val dao      = tenantDb.beliDao()
            // 1 query head + 1 query detail per 500 nota. Filter barang di memori.
            val heads = dao.selectHeadsByPeriod(dari, akhirHariBeli(sampai)).filter { it.isDeleted == 0 }
            // Used both to drop detail lines whose head is not in the kept set and to look up each
            // line's date and supplier.
            val headByNoTrx = heads.associateBy { it.noTrx }
            val allDetails = if (heads.isEmpty()) emptyList<BeliDetailEntity>() else {
                // Fetches details in batches of at most 500 nota numbers, so 1,234 heads take
                // three queries of 500, 500 and 234 keys.
                heads.map { it.noTrx }.chunked(500).flatMap { tenantDb.beliDao().selectDetailsByNoTrxList(it) }
                    .filter { it.isDeleted == 0 && it.noTrx in headByNoTrx }
            }
            // Uses every detail line of a nota, before the barang filter, so picking one item does
            // not change how that nota's subtotals are read.
            val konvensiPerNota = allDetails.groupBy { it.noTrx }.mapValues { konvensiSubTotalBeliEntityShared(it.value) }
            // Sorts by item code, then by the head's tanggal compared as text; a line whose head
            // is missing sorts with an empty date.
            val details = allDetails
                .filter { barang.isBlank() || it.kodeBarang == barang }
                .sortedWith(compareBy({ it.kodeBarang ?: "" }, { headByNoTrx[it.noTrx]?.tanggal ?: "" }))

            // Every row builder below adds the extra cell under this same flag, which keeps
            // detail, subtotal and footer rows the same width as the headers.
            val showLokasi = tenantDb.lokasiDao().selectAllList().size > 1

            val headers = mutableListOf("Tanggal", "No. Nota", "Supplier", "Qty", "Sat", "HPP", "Disc", "Subtotal")
            if (showLokasi) headers.add("Lok")

            // ── Grupkan per kode barang ──
            val groups = mutableListOf<BoRepGroup>()
            var grandQty   = 0.0
            var grandNilai = 0.0
            var grandDisc  = 0.0

            // groupBy keeps first-seen order, so groups come out in item-code order; lines with a
            // null or blank code are skipped and never reach the grand totals.
            details.groupBy { it.kodeBarang ?: "" }.forEach { (kode, barisini) ->
                if (kode.isBlank()) return@forEach
                val nama = barisini.firstOrNull()?.namaBarang ?: "-"
                var qtyGrup   = 0.0
                var nilaiGrup = 0.0
                var discGrup  = 0.0

                // The Subtotal cell holds the bruto value computed from subTotal, subDiscount and
                // the nota's convention, falling back to BRUTO when the nota has none.
                val detRows = barisini.map { d ->
                    val bruto = subTotalBrutoBeliShared(d.subTotal, d.subDiscount, konvensiPerNota[d.noTrx] ?: KonvensiSubTotalBeliShared.BRUTO)
                    qtyGrup   += d.qty?.toDouble()        ?: 0.0
                    nilaiGrup += bruto
                    discGrup  += d.subDiscount?.toDouble() ?: 0.0

                    val head = headByNoTrx[d.noTrx]
                    buildList {
                        add(head?.tanggal ?: "")
                        add(d.noTrx)
                        // Shows namaSupplier first, then supplier, then "-".
                        add(head?.namaSupplier ?: head?.supplier ?: "-")
                        add(fmtRep(d.qty?.toDouble() ?: 0.0))
                        add(d.satuan2 ?: d.satuan ?: "")
                        add(fmtRep(d.hpp?.toDouble() ?: 0.0))
                        add(fmtRep(d.subDiscount?.toDouble() ?: 0.0))
                        add(fmtRep(bruto))
                        if (showLokasi) add(d.lokasi ?: "")
                    }
                }

                grandQty   += qtyGrup
                grandNilai += nilaiGrup
                grandDisc  += discGrup

                groups.add(BoRepGroup(
                    headColumns = listOf("Kode", "Nama Barang", "Transaksi", "Qty", "Total"),
                    headData = listOf(
                        kode, nama,
                        "${barisini.size} pembelian",
                        fmtRep(qtyGrup),
                        fmtRep(nilaiGrup),
                    ),
                    detailHeaders = headers,
                    detailRows = detRows,
                    subtotalRow = buildList {
                        // Cells line up with the eight detail headers: the label goes under
                        // Supplier, qty under Qty, the discount under Disc and the bruto total
                        // under Subtotal.
                        add(""); add(""); add("Subtotal $nama"); add(fmtRep(qtyGrup))
                        add(""); add(""); add(fmtRep(discGrup)); add(fmtRep(nilaiGrup))
                        if (showLokasi) add("")
                    },
                ))
            }

            // Follows the same column layout as the subtotal rows, summed over all groups.
            val footers = mutableListOf("GRAND TOTAL", "", "", fmtRep(grandQty), "", "", fmtRep(grandDisc), fmtRep(grandNilai))
            if (showLokasi) footers.add("")

            // When a barang filter is set, the title carries that item code.
            call.respond(BoRepData(
                success       = true,
                message           = "",
                title      = if (barang.isBlank()) "LAPORAN PEMBELIAN PER BARANG"
                                else "LAPORAN PEMBELIAN PER BARANG — $barang",
                subtitle    = "Periode: $dari s/d $sampai",
                footers  = footers,
                groups        = groups,
            ))
        }
    }
}
