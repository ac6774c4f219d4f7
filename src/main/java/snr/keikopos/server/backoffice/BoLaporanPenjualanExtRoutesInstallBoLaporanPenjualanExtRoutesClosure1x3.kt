/*
 * Builds a sales report for one tenant, with one table group per nota, plus a final summary group.
 * Query parameters pick the tenant database, the period and optional filters. dataTerfilter
 * supplies the matching heads and detail lines. Heads are sorted, and each head is joined to its
 * detail lines by noTrx to build its table. The totals across all heads make up a closing
 * RINGKASAN group, and everything is sent back as one BoRepData response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.server.RegistryService

// Route handler: sales report per nota (one group per nota plus a summary group).
internal class BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesClosure1x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // Absent parameters become "" so the blank check below rejects both missing and
            // whitespace-only values with 400.
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val dari = call.request.queryParameters["dari"]?.trim() ?: ""
            val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, gagal("email, dari, dan sampai wajib diisi")); return
            }
            // Because run and with are inline, this return leaves invoke after the 404 is sent.
            val tenantDb = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan")); return
            }

            // These filters are optional and are passed on as "" when absent.
            val customer = call.request.queryParameters["customer"]?.trim() ?: ""
            val barang   = call.request.queryParameters["barang"]?.trim() ?: ""
            val jenis    = call.request.queryParameters["jenis"]?.trim() ?: ""
            val lokasi   = call.request.queryParameters["lokasi"]?.trim() ?: ""

            val (fHeads, fDet) = dataTerfilter(tenantDb, dari, sampai, customer, "", barang, jenis, lokasi)
            val heads = fHeads.sortedWith(BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesInvokeSuspendInlinedSortedByClosure1x3x1<JualHeadEntity>())
            // Each head looks up its lines by noTrx, and a head with no lines gets an empty list
            // at the lookup below.
            val detsByNota = fDet.groupBy { it.noTrx }
            // A Lok column is added only when the tenant has more than one location row. Every
            // header, row, placeholder and subtotal row must then grow from 8 to 9 cells to stay
            // aligned.
            val showLokasi = tenantDb.lokasiDao().selectAllList().size > 1

            val groups = mutableListOf<BoRepGroup>()
            for (h in heads) {
                val dets = detsByNota[h.noTrx].orEmpty()
                // The nota Total shown is the sum of the detail subtotals, not a header field.
                val totalNota = dets.sumOf { nRep(it.subTotal) }

                val headItems = mutableListOf<String>()
                headItems.add("Nota: ${h.noTrx}")
                headItems.add("Tgl: ${h.tanggal.orEmpty()}")
                // A null or blank customer name is shown as UMUM.
                headItems.add("Cust: ${(h.namaCustomer ?: "").trim().ifBlank { "UMUM" }}")
                // Optional items appear only when nonzero. Sisa, Tunai and NonTunai appear only
                // when positive, so a negative sisa is hidden.
                if (nRep(h.discount) != 0.0) headItems.add("Disc: ${nRep(h.discount).fmtRep()}")
                if (nRep(h.discAkhir) != 0.0) headItems.add("DiscAkhir: ${nRep(h.discAkhir).fmtRep()}")
                if (nRep(h.charge) != 0.0) headItems.add("Charge: ${nRep(h.charge).fmtRep()}")
                headItems.add("Total: ${totalNota.fmtRep()}")
                headItems.add("Bayar: ${nRep(h.bayar).fmtRep()}")
                if (nRep(h.sisa) > 0) headItems.add("Sisa: ${nRep(h.sisa).fmtRep()}")
                if (nRep(h.tunai) > 0) headItems.add("Tunai: ${nRep(h.tunai).fmtRep()}")
                if (nRep(h.nonTunai) > 0) headItems.add("NonTunai: ${nRep(h.nonTunai).fmtRep()}")
                if (nRep(h.dpp) != 0.0) headItems.add("DPP: ${nRep(h.dpp).fmtRep()}")
                // The label carries the rate and the value is the PPN amount, e.g. rate 11 and
                // amount 1100 give "PPN 11%: 1100" as formatted by fmtRep.
                if (nRep(h.ppnRate) != 0.0) headItems.add("PPN ${nRep(h.ppnRate).fmtRep()}%: ${nRep(h.ppnAmount).fmtRep()}")
                if (nRep(h.pointPay) != 0.0) headItems.add("PointPay: ${nRep(h.pointPay).fmtRep()}")
                if (nRep(h.pointGet) != 0.0) headItems.add("PointGet: ${nRep(h.pointGet).fmtRep()}")

                val detHeaders = mutableListOf("#", "Kode", "Nama Barang", "Harga", "Qty", "Sat", "Disc", "Subtotal")
                if (showLokasi) detHeaders.add("Lok")

                val detRows = mutableListOf<List<String>>()
                var notaQty = 0.0
                var notaDisc = 0.0
                // A nota without lines still gets one row of dashes, so its table is never empty.
                if (dets.isEmpty()) {
                    val base = mutableListOf("-", "-", "-", "-", "-", "-", "-", "-")
                    if (showLokasi) base.add("-")
                    detRows.add(base)
                } else {
                    for ((idx, d) in dets.withIndex()) {
                        notaQty += nRep(d.qty)
                        notaDisc += nRep(d.subDiscount)
                        // Cell order must match detHeaders. The code is cut to 15 characters, and
                        // satuan2 is used before satuan.
                        val row = mutableListOf(
                            (idx + 1).toString(),
                            (d.kodeBarang ?: "").take(15),
                            d.namaBarang ?: "",
                            nRep(d.harga).fmtRep(),
                            nRep(d.qty).fmtRep(),
                            d.satuan2 ?: d.satuan ?: "",
                            nRep(d.subDiscount).fmtRep(),
                            nRep(d.subTotal).fmtRep()
                        )
                        if (showLokasi) row.add(d.lokasi ?: "")
                        detRows.add(row)
                    }
                }
                // Totals sit under the Qty, Disc and Subtotal columns (indexes 4, 6 and 7). For
                // example, lines with qty 2 and 3 give 5.
                val subRow = mutableListOf("", "", "Subtotal", "", notaQty.fmtRep(), "", notaDisc.fmtRep(), totalNota.fmtRep())
                if (showLokasi) subRow.add("")

                // All head items are joined into a single " | " separated string.
                groups.add(BoRepGroup(headData = listOf(headItems.joinToString(" | ")), detailHeaders = detHeaders, detailRows = detRows, subtotalRow = subRow))
            }

            // Grand Total sums the header total field directly, while each nota's Total sums its
            // detail lines.
            val totalAll = heads.sumOf { it.total }
            val totalDisc = heads.sumOf { nRep(it.discount) }
            val totalCharge = heads.sumOf { nRep(it.charge) }
            val totalBayar = heads.sumOf { nRep(it.bayar) }
            val totalSisa = heads.sumOf { nRep(it.sisa) }
            val totalPointPay = heads.sumOf { nRep(it.pointPay) }
            val totalPointGet = heads.sumOf { nRep(it.pointGet) }
            val totalDpp = heads.sumOf { nRep(it.dpp) }
            val totalPpn = heads.sumOf { nRep(it.ppnAmount) }
            // rh and rv are parallel lists, so each optional summary item adds its label and value
            // together.
            val rh = mutableListOf("Total Nota", "Grand Total", "Total Disc", "Total Charge", "Total Bayar", "Total Sisa")
            val rv = mutableListOf(heads.size.toString(), totalAll.fmtRep(), totalDisc.fmtRep(), totalCharge.fmtRep(), totalBayar.fmtRep(), totalSisa.fmtRep())
            if (totalDpp != 0.0) { rh.add("DPP"); rv.add(totalDpp.fmtRep()) }
            if (totalPpn != 0.0) { rh.add("PPN"); rv.add(totalPpn.fmtRep()) }
            if (totalPointPay != 0.0) { rh.add("PointPay"); rv.add(totalPointPay.fmtRep()) }
            if (totalPointGet != 0.0) { rh.add("PointGet"); rv.add(totalPointGet.fmtRep()) }
            // The summary group goes last, with no detail rows, and its values are carried in
            // subtotalRow.
            groups.add(BoRepGroup(headData = listOf("RINGKASAN"), detailHeaders = rh, subtotalRow = rv))

            // The response is marked successful with an empty message, and the period is echoed as
            // given.
            call.respond(BoRepData(true, "", "LAPORAN PENJUALAN PER NOTA", "Periode: $dari s/d $sampai", groups = groups))
        }
    }
}
