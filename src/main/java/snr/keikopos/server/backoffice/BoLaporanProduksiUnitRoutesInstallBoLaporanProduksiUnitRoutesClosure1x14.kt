/*
 * Serves a back-office report of production orders of type TITIP for one tenant, grouped per
 * rekanan. The handler checks the query parameters and opens the tenant database through
 * RegistryService. It loads the orders and their material, result, payment and return records
 * once, then joins them in memory by noSpk. Each rekanan becomes a BoRepGroup with summary lines,
 * 20-column detail rows and a subtotal row, and the grand totals are summed back out of those
 * subtotal strings. Missing parameters give 400, an unknown tenant gives 404, and otherwise one
 * BoRepData is returned.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Implements the suspend (RoutingContext) -> Unit function type, so an instance can be handed
 * directly to a route as its handler; registryService is the only state it holds and is only read.
 */
internal class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x14(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    /**
     * Each early exit sets the status, responds and returns at once, so no later step runs against
     * a missing parameter or a null database.
     */
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
            val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
            val statusFilter = call.request.queryParameters["status"]?.trim().orEmpty()

            // email, dari and sampai are trimmed before this check, so a parameter of only spaces
            // counts as missing; status is optional and an empty one disables filtering.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email, dari, dan sampai wajib diisi"))
                return
            }

            // The tenant database is looked up by the email parameter; a null result means no
            // store is registered for it.
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagal("Database toko tidak ditemukan"))
                return
            }

            // Filter tipe TITIP, non-deleted, periode tgl_kirim / tanggal
            val allOrders = db.productionOrderDao().selectAllList()
                .filter {
                    // Dates are compared as plain strings: an order with neither tglKirim nor
                    // tanggal gets "", which sorts before any nonblank dari, so it is always
                    // dropped.
                    it.isDeleted == 0 && it.tipeProduksi == "TITIP"
                }
                .filter { r ->
                    val tglKirim = r.tglKirim ?: r.tanggal ?: ""
                    (dari.isEmpty() || tglKirim >= dari) &&
                    (sampai.isEmpty() || tglKirim <= sampai)
                }
                .sortedWith(BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesInvokeSuspendInlinedSortedByClosure1x14x1())

            // Group by rekanan
            val byRekanan = allOrders.groupBy { it.rekananId ?: "" }

            // Lookup maps
            val namaRekananPerId = db.rekananDao().selectAllList()
                .associate { it.id to it.nama }
            // Products missing from barangMap fall back to showing the raw kodeProduk in the row.
            val barangMap = barangMapHidup(db)
            // associateBy keeps the last unit for a repeated id; the map is used only to read each
            // unit's current status for the WIP count.
            val roleUnit = unitHidup(db).associateBy { it.id }

            // Load sub-entities once, drop deleted ones and group them by SPK in memory
            val allMaterials = db.productionMaterialUseDao().selectAllList().filter { it.isDeleted == 0 }.groupBy { it.noSpk }
            val allResults = db.productionResultDao().selectAllList().filter { it.isDeleted == 0 }.groupBy { it.noSpk }
            val allPayments = db.productionPaymentDao().selectAllList().filter { it.isDeleted == 0 }.groupBy { it.noSpk }
            val allReturns = db.productionReturnDao().selectAllList().filter { it.isDeleted == 0 }.groupBy { it.noSpk }

            // mapNotNull lets a rekanan whose rows are all filtered out vanish from the report
            // instead of appearing as an empty group.
            val groups = byRekanan.entries.sortedWith(BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesInvokeSuspendInlinedSortedByClosure1x14x2()).mapNotNull { (rekananId, orders) ->
                val rekananNama = when {
                    // Orders with a null rekananId were grouped under "", so they land here; a
                    // known id with a blank or missing name shows "-".
                    rekananId.isBlank() -> "(tanpa rekanan)"
                    else -> namaRekananPerId[rekananId]?.takeIf { it.isNotBlank() } ?: "-"
                }

                // Build SPK rows — these become the "rows" in the group (parent level)
                // Sub-entities (bahan, hasil, bayar, retur) flatten into the row data
                // by showing counts/totals inline rather than nested tables
                var totalKirim = 0.0
                // These accumulators are changed inside the eager mapNotNull below, so they hold
                // the totals of the kept rows only by the time the summary and subtotal are built.
                var totalTerima = 0.0
                var totalFee = 0.0
                var totalSudahBayar = 0.0
                var totalKlaimRetur = 0.0
                var totalSisaUtang = 0.0
                var totalNilaiNota = 0.0
                var totalRollWip = 0
                var totalYardWip = 0.0

                // Each row is a list of 20 strings whose positions must match the header list;
                // later code reads the status at index 14.
                val dataRows = orders.mapNotNull { order ->
                    val model = barangMap[order.kodeProduk]
                    val produkNama = model?.nama ?: order.kodeProduk

                    val bahanDikirim = allMaterials[order.noSpk] ?: emptyList()
                    // Counts material records that carry a unitId, shown as rolls; records without
                    // a unit still add to the yard total on the next line.
                    val totalQtyDkirim = bahanDikirim.count { it.unitId != null }
                    // Uses qtyDikirim when it is positive and falls back to qty otherwise, e.g.
                    // qtyDikirim 0 and qty 45.5 adds 45.5 yards.
                    val totalYardDkirim = bahanDikirim.sumOf { if (it.qtyDikirim > 0) it.qtyDikirim else it.qty }

                    val hasil = allResults[order.noSpk] ?: emptyList()
                    val totalQtyDiterima = hasil.sumOf { it.qty }

                    val pembayaran = allPayments[order.noSpk] ?: emptyList()
                    val sudahBayar = pembayaran.sumOf { it.jumlah }
                    val totalPph23 = pembayaran.sumOf { it.pph23 }

                    val retur = allReturns[order.noSpk] ?: emptyList()
                    val klaimRetur = retur.sumOf { it.nilaiKlaim }
                    val rollRetur = retur.sumOf { it.qty }

                    // Payments and return claims both reduce the fee owed, floored at zero: fee
                    // 1,000,000 minus paid 600,000 minus claim 500,000 gives 0, not -100,000.
                    val sisaUtang = (order.feeRekanan - sudahBayar - klaimRetur).coerceAtLeast(0.0)

                    // WIP = bahan whose unit currently has status WIP
                    val wipBahan = bahanDikirim.filter { m ->
                        val unit = m.unitId?.let { roleUnit[it] }
                        // A material counts as WIP only when its unit exists in roleUnit and has
                        // status "WIP" right now; a missing unitId or unknown unit is not counted.
                        unit != null && unit.status == "WIP"
                    }
                    val rollWip = wipBahan.size
                    // Yard WIP uses the same qtyDikirim-or-qty rule as the yard-sent total, so the
                    // two figures are comparable.
                    val yardWip = wipBahan.sumOf { if (it.qtyDikirim > 0) it.qtyDikirim else it.qty }

                    // A remaining debt of at most 0.001 counts as settled, so floating rounding
                    // such as 0.0004 left over still reads LUNAS; any payment above zero with debt
                    // left gives SEBAGIAN.
                    val statusPelunasan = when {
                        sisaUtang <= 0.001 && order.status == "COMPLETED" -> "LUNAS"
                        sisaUtang <= 0.001 -> "LUNAS"
                        sudahBayar > 0 -> "SEBAGIAN"
                        else -> "BELUM BAYAR"
                    }
                    // The filter is a case-insensitive substring match, so "lunas" keeps LUNAS
                    // rows and "bayar" keeps only BELUM BAYAR; rejected rows return before the
                    // totals below are touched.
                    if (statusFilter.isNotBlank() && !statusPelunasan.contains(statusFilter, ignoreCase = true)) return@mapNotNull null

                    // Group totals are added only for rows that passed the status filter, so the
                    // summary and subtotal describe exactly the rows shown.
                    totalKirim += totalYardDkirim
                    totalTerima += totalQtyDiterima
                    totalNilaiNota += order.nilaiNota
                    totalFee += order.feeRekanan
                    totalSudahBayar += sudahBayar
                    totalKlaimRetur += klaimRetur
                    totalSisaUtang += sisaUtang
                    totalRollWip += rollWip
                    totalYardWip += yardWip

                    listOf(
                        order.noSpk,
                        order.noNota ?: "-",
                        order.tglKirim ?: "-",
                        order.tglTerima ?: "-",
                        "${produkNama.take(20)}",
                        "${fmtRep(order.qtyRencana)} → ${fmtRep(totalQtyDiterima)}",
                        "${totalQtyDkirim} roll",
                        fmtRep(totalYardDkirim),
                        fmtRep(order.nilaiNota),
                        fmtRep(order.feeRekanan),
                        fmtRep(sudahBayar),
                        if (totalPph23 > 0) fmtRep(totalPph23) else "-",
                        fmtRep(klaimRetur),
                        fmtRep(sisaUtang),
                        statusPelunasan,
                        "$rollWip roll",
                        fmtRep(yardWip),
                        "${hasil.size} tahap",
                        "${pembayaran.size}x",
                        if (rollRetur > 0.0) "${fmtRep(rollRetur)} pcs" else "-",
                    )
                }

                // Apply status filter if set
                val filteredRows = if (statusFilter.isNotBlank()) {
                    // Index 14 holds statusPelunasan, so this compares the same value the check
                    // above already used.
                    dataRows.filter { it[14].contains(statusFilter, ignoreCase = true) }
                } else dataRows
                // Returning null here is what drops the whole rekanan from the groups list.
                if (filteredRows.isEmpty()) return@mapNotNull null

                // Group summary lines
                val summary = listOf(
                    "Rekanan: $rekananNama",
                    "Total SPK: ${filteredRows.size} nota",
                    "Kirim: ${fmtRep(totalKirim)} yard",
                    "Diterima: ${fmtRep(totalTerima)} pcs",
                    "Nilai Nota: ${fmtRep(totalNilaiNota)}",
                    "Fee Rekanan: ${fmtRep(totalFee)}",
                    "Sudah Dibayar: ${fmtRep(totalSudahBayar)}",
                    "Klaim Retur: ${fmtRep(totalKlaimRetur)}",
                    "Sisa Utang: ${fmtRep(totalSisaUtang)}",
                    "Roll di Rekanan: $totalRollWip (${fmtRep(totalYardWip)} yard)",
                )

                // The trailing index comments mark positions that the rows, subtotal, grand total,
                // grand-total parsing and colWidths all rely on; adding or moving a column means
                // changing all of them together.
                val header = listOf(
                    "No. SPK",           // 0
                    "Nota",              // 1
                    "Tgl Kirim",         // 2
                    "Tgl Terima",        // 3
                    "Produk",            // 4
                    "Qty (rencana→terima)", // 5
                    "Roll",              // 6
                    "Yard Kirim",        // 7
                    "Nilai Nota",        // 8
                    "Fee",               // 9
                    "Dibayar",           // 10
                    "PPh 23",            // 11
                    "Klaim",             // 12
                    "Sisa Utang",        // 13
                    "Status",            // 14
                    "Roll WIP",          // 15
                    "Yard WIP",          // 16
                    "Tahap Terima",      // 17
                    "x Bayar",           // 18
                    "Qty Retur",         // 19
                )

                // Only the money columns and the WIP figures are subtotalled; PPh 23 is shown as
                // "-" even though each row shows its own value.
                val subtotal = listOf(
                    "", "", "", "", // empty for columns 0-3
                    "SUBTOTAL",     // 4
                    "",             // 5
                    "",             // 6
                    "",             // 7
                    fmtRep(totalNilaiNota),  // nota
                    fmtRep(totalFee),        // fee
                    fmtRep(totalSudahBayar), // dibayar
                    "-",                     // pph
                    fmtRep(totalKlaimRetur), // klaim
                    fmtRep(totalSisaUtang),  // sisa
                    "", // status
                    "$totalRollWip roll",    // roll wip
                    fmtRep(totalYardWip),    // yard wip
                    "", "", "", // tahap terima, x bayar, qty retur → empty
                )

                // headData carries the summary lines, and detailRows and subtotalRow follow the
                // 20-column header layout.
                BoRepGroup(
                    headData = summary,
                    detailHeaders = header,
                    detailRows = filteredRows,
                    subtotalRow = subtotal,
                )
            }

            // Grand totals, summed from the group subtotal rows
            val grandTotalNilaiNota = groups.sumOf { g ->
                g.subtotalRow.getOrNull(8)?.replace(",", "")?.toDoubleOrNull() ?: 0.0
            }
            // The grand totals re-read the formatted subtotal cells at indices 8, 9, 10, 12 and
            // 13, strip commas and parse them; a cell that fails to parse adds 0, and with no
            // groups every total is 0.
            val grandTotalFee = groups.sumOf { g ->
                g.subtotalRow.getOrNull(9)?.replace(",", "")?.toDoubleOrNull() ?: 0.0
            }
            val grandTotalDibayar = groups.sumOf { g ->
                g.subtotalRow.getOrNull(10)?.replace(",", "")?.toDoubleOrNull() ?: 0.0
            }
            val grandTotalKlaim = groups.sumOf { g ->
                g.subtotalRow.getOrNull(12)?.replace(",", "")?.toDoubleOrNull() ?: 0.0
            }
            val grandTotalSisa = groups.sumOf { g ->
                g.subtotalRow.getOrNull(13)?.replace(",", "")?.toDoubleOrNull() ?: 0.0
            }

            // Only the money columns that are summed from the subtotals are filled; the WIP,
            // status and count columns stay blank at report level.
            val grandTotal = listOf(
                "GRAND TOTAL", "", "", "", // columns 0-3
                "",     // Produk
                "",     // Qty
                "",     // Roll
                "",     // Yard
                fmtRep(grandTotalNilaiNota), // 8 Nilai Nota
                fmtRep(grandTotalFee),       // 9 Fee
                fmtRep(grandTotalDibayar),   // 10 Dibayar
                "-",                          // 11 PPh
                fmtRep(grandTotalKlaim),     // 12 Klaim
                fmtRep(grandTotalSisa),      // 13 Sisa Utang
                "",                           // 14 Status
                "",                           // 15 Roll WIP
                "",                           // 16 Yard WIP
                "",                           // 17 Tahap
                "",                           // 18 x Bayar
                "",                           // 19 Qty Retur
            )

            // The period text and the grand-total summary are joined into the subtitle, with the
            // money figures formatted through fmtRep.
            val filters = if (dari.isNotBlank() && sampai.isNotBlank()) {
                "Periode kirim: $dari s/d $sampai"
            } else "Semua periode"

            val underReport = "$filters | Ringkasan: Fee ${fmtRep(grandTotalFee)} • Dibayar ${fmtRep(grandTotalDibayar)} • Klaim ${fmtRep(grandTotalKlaim)} • Sisa ${fmtRep(grandTotalSisa)}"

            // Twenty widths, one per column in header order, passed as percentages of the table
            // width.
            val colWidths = arrayOf(
                "8%", "7%", "7%", "7%", "8%", "8%", "4%", "5%", "6%", "6%",
                "6%", "4%", "5%", "6%", "5%", "4%", "5%", "4%", "3%", "4%",
            )

            // Groups keep the order given by the comparator in the InlinedSortedByClosure1x14x2
            // class, and the grand-total row is sent as the report footers.
            val resp = BoRepData(
                success = true,
                message = "",
                title = "LAPORAN REKANAN LENGKAP — Produksi",
                subtitle = underReport,
                columnWidths = colWidths.toList(),
                footers = grandTotal,
                groups = groups,
            )
            // Responds with the default success status, since no status was set on this path.
            call.respond(resp)
        }
    }
}
