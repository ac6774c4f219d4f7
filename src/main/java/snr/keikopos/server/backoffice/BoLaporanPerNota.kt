/*
 * Builds a per-receipt sales report for one tenant's database over a date range and answers it as
 * an HTTP response. The handler checks the query parameters and finds the tenant database. It then
 * loads receipt heads and detail lines for the period, filters the heads, and groups the details
 * by receipt number. Each kept head becomes one group with a joined subtitle, item rows and a
 * totals footer. A final summary group sums head fields over all kept receipts.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Laporan Penjualan Per Nota. Server membangun model terstruktur:
 * setiap nota = 1 blok (header item + tabel item + sub-total); di akhir blok RINGKASAN
 * keseluruhan.
 *
 * Query: email, dari, sampai, customer?, user?.
 */
internal suspend fun io.ktor.server.routing.RoutingContext.respondBoLaporanPerNota(
    registryService: RegistryService
) {
    // Failures use the same response type as success, with empty titles and no groups. Calling
    // this does not stop the handler, so each caller returns right after it.
    suspend fun gagal(kode: HttpStatusCode, pesan: String) {
        call.respond(kode, BoPenjualanPerNotaResponse(false, pesan, "", "", emptyList()))
    }

    val email = call.request.queryParameters["email"]?.trim() ?: ""
    val dari = call.request.queryParameters["dari"]?.trim() ?: ""
    val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
    // Missing or whitespace-only values get a 400 before any database lookup.
    if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
        gagal(HttpStatusCode.BadRequest, "email, dari, dan sampai wajib diisi")
        return
    }
    // The return inside run leaves the whole handler after the 404.
    val tenantDb = registryService.getTenantDb(email) ?: run {
        gagal(HttpStatusCode.NotFound, "Database toko tidak ditemukan")
        return
    }

    // Heads and details are queried with the same bounds, so both cover the same span.
    val p0 = awalHari(dari)
    val p1 = akhirHari(sampai)
    val customer = call.request.queryParameters["customer"]?.trim() ?: ""
    val user = call.request.queryParameters["user"]?.trim() ?: ""

    // Heads with isDeleted other than 0 are dropped. A blank customer or user means no filter.
    // With a user filter set, a head with a null userId is compared as an empty string and never
    // matches.
    val heads = tenantDb.jualDao().selectHeadsByPeriod(p0, p1)
        .filter { it.isDeleted == 0 }
        .filter { customer.isBlank() || it.customer == customer }
        .filter { user.isBlank() || (it.userId ?: "") == user }
        .sortedWith(BoLaporanRoutesInstallBoLaporanRoutesInvokeSuspendInlinedSortedByClosure1x7x1())
    // Details are not filtered here; only lines whose noTrx matches a kept head are read through
    // the lookup below.
    val detailsAll = tenantDb.jualDao().selectDetailsByPeriod(p0, p1)
    // The location column appears only when more than one location exists. Headers, rows,
    // placeholder row and footer all add it together, so every line has 8 or 9 cells.
    val showLokasi = tenantDb.lokasiDao().selectAllList().size > 1
    val detByNota = detailsAll.groupBy { it.noTrx }

    val groups = mutableListOf<BoReportGroupNota>()
    heads.forEach { h ->
        val det = detByNota[h.noTrx] ?: emptyList()
        // The group subtotal comes from the detail lines, not from the head's total.
        val subTotal = det.sumOf { n(it.subTotal) }

        val subtitle = buildList {
            add("Nota: ${h.noTrx}")
            add("Tgl: ${h.tanggal ?: ""}")
            add("Cust: ${h.namaCustomer ?: "UMUM"}")
            // Optional parts are shown only when nonzero. Sisa, Tunai and NonTunai are shown only
            // when positive.
            if ((h.discount ?: 0.0) != 0.0) add("Disc: ${fmtReportLaporan(n(h.discount))}")
            if ((h.discAkhir ?: 0.0) != 0.0) add("DiscAkhir: ${fmtReportLaporan(n(h.discAkhir))}")
            if ((h.charge ?: 0.0) != 0.0) add("Charge: ${fmtReportLaporan(n(h.charge))}")
            add("Total: ${fmtReportLaporan(h.total)}")
            add("Bayar: ${fmtReportLaporan(n(h.bayar))}")
            if ((h.sisa ?: 0.0) > 0.0) add("Sisa: ${fmtReportLaporan(n(h.sisa))}")
            if ((h.tunai ?: 0.0) > 0.0) add("Tunai: ${fmtReportLaporan(n(h.tunai))}")
            if ((h.nonTunai ?: 0.0) > 0.0) add("NonTunai: ${fmtReportLaporan(n(h.nonTunai))}")
            if ((h.dpp ?: 0.0) != 0.0) add("DPP: ${fmtReportLaporan(n(h.dpp))}")
            if ((h.ppnRate ?: 0.0) != 0.0) add("PPN ${fmtReportLaporan(n(h.ppnRate))}%: ${fmtReportLaporan(n(h.ppnAmount))}")
            if ((h.pointPay ?: 0.0) != 0.0) add("PointPay: ${fmtReportLaporan(n(h.pointPay))}")
            if ((h.pointGet ?: 0.0) != 0.0) add("PointGet: ${fmtReportLaporan(n(h.pointGet))}")
        }

        val headers = mutableListOf("#", "Kode", "Nama Barang", "Harga", "Qty", "Sat", "Disc", "Subtotal")
        if (showLokasi) headers.add("Lok")

        // A receipt with no detail lines gets one row of dashes, so its table is never empty.
        val rows: List<List<String>> = if (det.isEmpty()) {
            mutableListOf("-", "-", "-", "-", "-", "-", "-", "-").also {
                if (showLokasi) it.add("-")
            }.let { empty -> listOf(empty) }
        } else {
            det.mapIndexed { i, d ->
                buildList {
                    add((i + 1).toString())
                    add((d.kodeBarang ?: "").take(15))
                    add(d.namaBarang ?: "")
                    add(fmtReportLaporan(n(d.harga)))
                    add(fmtReportLaporan(n(d.qty)))
                    // The unit is satuan2 when it is not blank, otherwise satuan, otherwise empty.
                    add(d.satuan2?.takeIf { it.isNotBlank() } ?: d.satuan ?: "")
                    add(fmtReportLaporan(n(d.subDiscount)))
                    add(fmtReportLaporan(n(d.subTotal)))
                    if (showLokasi) add(d.lokasi ?: "")
                }
            }
        }

        val totalQty = det.sumOf { n(it.qty) }
        val totalDisc = det.sumOf { n(it.subDiscount) }
        // Cells line up with the headers: the label sits under Nama Barang, and the totals sit
        // under Qty, Disc and Subtotal.
        val footer = buildList {
            add("")
            add("")
            add("Subtotal")
            add("")
            add(fmtReportLaporan(totalQty))
            add("")
            add(fmtReportLaporan(totalDisc))
            add(fmtReportLaporan(subTotal))
            if (showLokasi) add("")
        }

        // The parts are joined into one line, e.g. "Nota: A1 | Tgl: ... | Total: ...".
        groups.add(BoReportGroupNota(listOf(subtitle.joinToString(" | ")), headers, rows, footer))
    }

    // Ringkasan keseluruhan.
    val rh = mutableListOf("Total Nota", "Grand Total", "Total Disc", "Total Charge", "Total Bayar", "Total Sisa")
    // Values follow the order of rh. The summary group carries them in the footer position, with
    // no rows.
    val rv = mutableListOf(
        heads.size.toString(),
        fmtReportLaporan(heads.sumOf { it.total }),
        fmtReportLaporan(heads.sumOf { n(it.discount) }),
        fmtReportLaporan(heads.sumOf { n(it.charge) }),
        fmtReportLaporan(heads.sumOf { n(it.bayar) }),
        fmtReportLaporan(heads.sumOf { n(it.sisa) })
    )
    val totDpp = heads.sumOf { n(it.dpp) }
    val totPpn = heads.sumOf { n(it.ppnAmount) }
    val totPointPay = heads.sumOf { n(it.pointPay) }
    val totPointGet = heads.sumOf { n(it.pointGet) }
    // Labels and values are added in pairs, so rh and rv keep the same length.
    if (totDpp != 0.0) { rh.add("DPP"); rv.add(fmtReportLaporan(totDpp)) }
    if (totPpn != 0.0) { rh.add("PPN"); rv.add(fmtReportLaporan(totPpn)) }
    if (totPointPay != 0.0) { rh.add("PointPay"); rv.add(fmtReportLaporan(totPointPay)) }
    if (totPointGet != 0.0) { rh.add("PointGet"); rv.add(fmtReportLaporan(totPointGet)) }
    // The summary is always added last; with no heads it shows a Total Nota of "0".
    groups.add(BoReportGroupNota(listOf("RINGKASAN"), rh, emptyList(), rv))

    call.respond(
        BoPenjualanPerNotaResponse(
            true,
            "",
            "LAPORAN PENJUALAN PER NOTA",
            "Periode: $dari s/d $sampai",
            groups
        )
    )
}
