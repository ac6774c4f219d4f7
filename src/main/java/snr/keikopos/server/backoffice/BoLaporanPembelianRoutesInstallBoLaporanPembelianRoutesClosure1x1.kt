/*
 * Builds the backoffice purchase report, one group per purchase note, as a route handler that the
 * server invokes with the request context. It reads the query parameters, resolves the tenant
 * database by email and loads the note headers for the period. It then batch-loads their item
 * details and applies optional supplier and location filters. Each surviving note becomes a group
 * with a header line, item rows and a subtotal row, and a final summary group carries period
 * totals taken from the header fields.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.penjualan.konvensiSubTotalBeliEntityShared
import snr.keikopos.shared.penjualan.ringkasanNotaBeliEntityShared
import snr.keikopos.shared.penjualan.subTotalBrutoBeliShared

/**
 * Backoffice “Pembelian per Nota”: satu grup per nota (header + detail barang),
 * ditutup dengan grup ringkasan. Disc item diambil dari subDiscount detail.
 */
internal class BoLaporanPembelianRoutesInstallBoLaporanPembelianRoutesClosure1x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // Missing parameters become empty strings, so a blank supplier or lokasi means no filter
        // on that field.
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
        val supplier = call.request.queryParameters["supplier"]?.trim().orEmpty()
        val lokasi = call.request.queryParameters["lokasi"]?.trim().orEmpty()

        // Only email, dari and sampai are required; any of them blank ends the request with 400
        // before the database is touched.
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, BoRepData(false, "email, dari, dan sampai wajib diisi", "", ""))
            return
        }

        val tenantDb = registryService.getTenantDb(email) ?: run {
            call.respond(HttpStatusCode.NotFound, BoRepData(false, "Database toko tidak ditemukan", "", ""))
            return
        }

        // The period end goes through akhirHariBeli before querying. Soft-deleted heads (isDeleted
        // != 0) are dropped, and supplier must match exactly.
        val heads = tenantDb.beliDao()
            .selectHeadsByPeriod(dari, akhirHariBeli(sampai))
            .filter { it.isDeleted == 0 }
            .filter { supplier.isBlank() || it.supplier == supplier }
            .sortedWith(BoLaporanPembelianRoutesInstallBoLaporanPembelianRoutesInvokeSuspendInlinedSortedByClosure1x1x1<BeliHeadEntity>())

        // Details are fetched with one query per 500 note numbers, so 1,201 notes take three
        // queries (500, 500, 201). Notes without details are absent from the grouped map, which is
        // why later lookups use orEmpty.
        val detailsPerNota: Map<String, List<BeliDetailEntity>> = if (heads.isEmpty()) emptyMap()
        else heads.map { it.noTrx }.chunked(500)
            .flatMap { chunk -> tenantDb.beliDao().selectDetailsByNoTrxList(chunk) }
            .filter { it.isDeleted == 0 }
            .groupBy { it.noTrx }

        // Filter lokasi: detail disaring per lokasi, nota tanpa detail di lokasi itu dibuang
        val detByNota = if (lokasi.isBlank()) detailsPerNota
        else detailsPerNota.mapValues { (_, dets) -> dets.filter { (it.lokasi ?: "") == lokasi } }
        // With a location set, notes left with no details there are dropped, so the count,
        // discounts, payments and taxes in the summary cover only those notes.
        val headsLokasi = if (lokasi.isBlank()) heads
        else heads.filter { detByNota[it.noTrx].orEmpty().isNotEmpty() }

        val lokasiList = tenantDb.lokasiDao().selectAllList()
        // The location column appears only when more than one location exists. The header, every
        // row, the placeholder row and the subtotal row each gain one cell so their widths stay
        // equal.
        val showLokasi = lokasiList.size > 1

        val groups = mutableListOf<BoRepGroup>()
        var grandTotal = 0.0
        headsLokasi.forEach { h ->
            val dets = detByNota[h.noTrx].orEmpty()
            // The note's bruto total and item discount come from the shared summary over the
            // already filtered details, not from header totals.
            val ringkasan = ringkasanNotaBeliEntityShared(h, dets)
            val konvensi = konvensiSubTotalBeliEntityShared(dets)
            val totalNota = ringkasan.totalBruto
            val potonganNota = ringkasan.potonganItem
            grandTotal += totalNota

            val headItems = mutableListOf(
                "Nota: ${h.noTrx}",
                "Tgl: ${h.tanggal ?: ""}",
                "Supp: ${h.namaSupplier ?: "-"}"
            )
            if (!h.jTempo.isNullOrBlank()) headItems += "JTempo: ${h.jTempo}"
            // Optional header items are added only when they are nonzero, or positive for Sisa,
            // Tunai and NonTunai, so empty fields do not clutter the line.
            if (potonganNota != 0.0) headItems += "Disc: ${fmtRep(potonganNota)}"
            if ((h.discAkhir ?: 0.0) != 0.0) headItems += "DiscAkhir: ${fmtRep(h.discAkhir ?: 0.0)}"
            headItems += "Total: ${fmtRep(totalNota)}"
            headItems += "Bayar: ${fmtRep(h.totalBayar ?: 0.0)}"
            if ((h.sisa ?: 0.0) > 0.0) headItems += "Sisa: ${fmtRep(h.sisa ?: 0.0)}"
            if ((h.tunai ?: 0.0) > 0.0) headItems += "Tunai: ${fmtRep(h.tunai ?: 0.0)}"
            if ((h.nonTunai ?: 0.0) > 0.0) headItems += "NonTunai: ${fmtRep(h.nonTunai ?: 0.0)}"
            if ((h.dpp ?: 0.0) != 0.0) headItems += "DPP: ${fmtRep(h.dpp ?: 0.0)}"
            if ((h.ppnRate ?: 0.0) != 0.0) headItems += "PPN ${fmtRep(h.ppnRate ?: 0.0)}%: ${fmtRep(h.ppnAmount ?: 0.0)}"

            val detHeaders = mutableListOf("#", "Kode", "Nama Barang", "HPP", "Qty", "Sat", "Disc", "Subtotal")
            if (showLokasi) detHeaders += "Lok"
            // A note with no details still renders, with a single row of dashes that is 8 or 9
            // cells wide to match the headers.
            val detRows = if (dets.isEmpty()) listOf(listOf("-", "-", "-", "-", "-", "-", "-", "-").let { if (showLokasi) it + "-" else it })
            else dets.mapIndexed { idx, d ->
                val row = mutableListOf(
                    (idx + 1).toString(),
                    (d.kodeBarang ?: "").take(15),
                    d.namaBarang ?: "",
                    fmtRep(d.hpp ?: 0.0),
                    fmtRep(d.qty ?: 0.0),
                    d.satuan2 ?: d.satuan ?: "",
                    fmtRep(d.subDiscount ?: 0.0),
                    fmtRep(subTotalBrutoBeliShared(d.subTotal, d.subDiscount, konvensi))
                )
                if (showLokasi) row += (d.lokasi ?: "")
                row
            }
            // The cells line up with the detail headers: the quantity sum sits under Qty, the note
            // discount under Disc and the note total under Subtotal.
            val subtotal = mutableListOf(
                "", "", "Subtotal", "", fmtRep(dets.sumOf { it.qty ?: 0.0 }), "",
                fmtRep(potonganNota), fmtRep(totalNota)
            ).let { if (showLokasi) it + "" else it }

            groups += BoRepGroup(
                headData = listOf(headItems.joinToString(" | ")),
                detailHeaders = detHeaders,
                detailRows = detRows,
                subtotalRow = subtotal
            )
        }

        // Summary discounts, payments and taxes are summed from header fields of the filtered
        // notes, with null counted as zero.
        val totalDisc = headsLokasi.sumOf { it.discount ?: 0.0 }
        val totalDiscAkhir = headsLokasi.sumOf { it.discAkhir ?: 0.0 }
        val totalBayar = headsLokasi.sumOf { it.totalBayar ?: 0.0 }
        val totalSisa = headsLokasi.sumOf { it.sisa ?: 0.0 }
        val totalDpp = headsLokasi.sumOf { it.dpp ?: 0.0 }
        val totalPpn = headsLokasi.sumOf { it.ppnAmount ?: 0.0 }

        val rh = mutableListOf(
            "Jml Nota", "Total Bruto", "Grand Total", "Total Disc", "Total Disc Akhir", "Total Bayar", "Total Sisa"
        )
        val rv = mutableListOf(
            headsLokasi.size.toString(),
            fmtRep(grandTotal),
            fmtRep(grandTotal - totalDisc - totalDiscAkhir),
            fmtRep(totalDisc),
            fmtRep(totalDiscAkhir),
            fmtRep(totalBayar),
            fmtRep(totalSisa)
        )
        // DPP and PPN are appended to both lists together so headers and values stay aligned, and
        // they are omitted when their sum is zero.
        if (totalDpp != 0.0) {
            rh += "DPP"
            rv += fmtRep(totalDpp)
        }
        if (totalPpn != 0.0) {
            rh += "PPN"
            rv += fmtRep(totalPpn)
        }

        // The summary group has no detail rows; rh serves as the headers and rv as its single
        // value row.
        groups += BoRepGroup(
            headData = listOf("RINGKASAN"),
            detailHeaders = rh,
            subtotalRow = rv
        )

        // Without an explicit status the response uses the default success status, carrying the
        // title, the period text and all groups.
        call.respond(
            BoRepData(
                true,
                "",
                "LAPORAN PEMBELIAN PER NOTA",
                "Periode: $dari s/d $sampai",
                groups = groups
            )
        )
    }
}
