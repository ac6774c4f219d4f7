/*
 * Builds a back-office report of fees still owed to partners (rekanan) for TITIP production
 * orders, grouped per partner. Query parameters pick the tenant database by email and an optional
 * date range and status. Matching orders are joined with partner names, product names and the
 * summed PPh 23 from payments, then turned into one BoRepGroup per partner with formatted rows and
 * a subtotal. Totals at both levels are recomputed by parsing the formatted strings back into
 * numbers.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Implements the suspend function type so an instance can be installed directly as a route
 * handler, holding the registryService it needs for tenant lookup.
 */
internal class BoLaporanHutangLainRoutesInstallBoLaporanHutangLainRoutesClosure1x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // Missing parameters become empty strings, and an empty dari, sampai or status later
            // means that filter is not applied.
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val dari  = call.request.queryParameters["dari"]?.trim()  ?: ""
            val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
            val selectedStatus = call.request.queryParameters["status"]?.trim() ?: ""
            // A blank email ends the request with 400 before any database access.
            if (email.isBlank()) { call.response.status(HttpStatusCode.BadRequest); call.respond(gagal("email wajib diisi")); return }

            // An email with no tenant database ends the request with 404.
            val db = registryService.getTenantDb(email)
                ?: run { call.response.status(HttpStatusCode.NotFound); call.respond(gagal("Database toko tidak ditemukan")); return }

            // A date-only upper bound of up to 10 characters gets " 23:59:59" appended, so
            // timestamps later on that same day still compare as less than or equal. Longer values
            // are used unchanged.
            val sampaiLengkap = if (sampai.isNotBlank() && sampai.length <= 10) "$sampai 23:59:59" else sampai

            // Utang jasa titip: SPK tipe TITIP dengan fee rekanan, disaring per tanggal terima
            val allDl = db.productionOrderDao().selectAllList()
            // Only TITIP orders with a positive fee are kept. Date bounds are compared as strings,
            // so they only work when stored dates sort lexicographically.
            val allSpk = allDl
                .filter { s ->
                    if (s.tipeProduksi != "TITIP" || !(s.feeRekanan > 0.0)) return@filter false
                    // An order with neither tglTerima nor tanggal gets an empty date, which fails
                    // any non-blank dari but always passes sampaiLengkap.
                    val tgl = s.tglTerima ?: s.tanggal ?: ""
                    val okDari = dari.isBlank() || tgl >= dari
                    val okSampai = sampaiLengkap.isBlank() || tgl <= sampaiLengkap
                    okDari && okSampai
                }
                .sortedWith(BoLaporanHutangLainRoutesInstallBoLaporanHutangLainRoutesInvokeSuspendInlinedSortedByClosure1x2x1())

            // Grup per rekanan
            val grouped = allSpk.groupBy { it.rekananId ?: "" }

            // Ambil nama rekanan
            val rekananDao = db.rekananDao()
            // If partner ids repeat, the last entry's name wins.
            val namaRekanan = rekananDao.selectAllList().associate { it.id to it.nama }

            // PPh 23 per SPK dari pembayaran produksi
            val paymentDao = db.productionPaymentDao()
            // Deleted payments are excluded before pph23 is summed per noSpk.
            val allPayment = paymentDao.selectAllList().filter { it.isDeleted == 0 }
            val pphBySpk = allPayment.groupBy { it.noSpk }.mapValues { (_, v) -> v.sumOf { it.pph23 } }
            val barangMap = db.barangDao()
                .selectAllVBarang()
                .filter { it.isDeleted == 0 }
                .associate { it.kode to (it.nama ?: it.kode) }

            // Build laporan per rekanan
            val groups = grouped.entries.sortedWith(BoLaporanHutangLainRoutesInstallBoLaporanHutangLainRoutesInvokeSuspendInlinedSortedByClosure1x2x2()).map { (rekananId, rows) ->
                val nama = if (rekananId.isBlank()) "(tanpa rekanan)" else (namaRekanan[rekananId] ?: rekananId)
                // Each order becomes a row of ten strings whose positions match detailHeaders.
                // Later totals read columns 4 to 8 by index.
                val allItems = rows.map { s ->
                    val bayar = s.jasaDibayar
                    val klaim = s.klaimRekanan
                    // The remainder is clamped at zero. For example, fee 100000, paid 60000 and
                    // claim 50000 gives -10000, which becomes 0, so the row is LUNAS.
                    val sisa  = (s.feeRekanan - bayar - klaim).coerceAtLeast(0.0)
                    val status = if (sisa <= 0.0) "LUNAS" else "BELUM LUNAS"
                    // Falls back to the raw product code when no non-deleted product matches.
                    val namaProduk = barangMap[s.kodeProduk] ?: s.kodeProduk
                    val pph = pphBySpk[s.noSpk] ?: 0.0

                    listOf(
                        s.noSpk,
                        s.noNota ?: "",
                        s.tglTerima ?: s.tanggal ?: "",
                        namaProduk.take(24),
                        fmtRep(s.feeRekanan),
                        fmtRep(klaim),
                        fmtRep(bayar),
                        fmtRep(pph),
                        fmtRep(sisa),
                        status
                    )
                }
                // The status filter compares the last column case-insensitively and runs after
                // rows are built. A partner with no matching rows still yields a group with zero
                // totals.
                val items = allItems.filter { row ->
                    selectedStatus.isBlank() || row.last().equals(selectedStatus, ignoreCase = true)
                }

                // Subtotals are parsed from the fmtRep strings after removing commas. Any value
                // that fails to parse counts as 0.
                val totFee    = items.sumOf { it[4].replace(",", "").toDoubleOrNull() ?: 0.0 }
                val totKlaim  = items.sumOf { it[5].replace(",", "").toDoubleOrNull() ?: 0.0 }
                val totBayar  = items.sumOf { it[6].replace(",", "").toDoubleOrNull() ?: 0.0 }
                val totPph    = items.sumOf { it[7].replace(",", "").toDoubleOrNull() ?: 0.0 }
                val totSisa   = items.sumOf { it[8].replace(",", "").toDoubleOrNull() ?: 0.0 }

                BoRepGroup(
                    headData   = listOf(
                        "Rekanan: $nama",
                        "Jumlah nota: ${items.size}",
                        "Total fee: ${fmtRep(totFee)}",
                        "Klaim retur (barang reject): ${fmtRep(totKlaim)}",
                        "Sudah dibayar: ${fmtRep(totBayar)}",
                        "PPh 23 dipotong: ${fmtRep(totPph)}",
                        "Sisa: ${fmtRep(totSisa)}",
                    ),
                    detailHeaders = listOf(
                        "No.SPK", "Nota Titip", "Tgl Terima",
                        "Produk", "Fee Rekanan", "Klaim", "Dibayar", "PPh 23", "Sisa", "Status"
                    ),
                    detailRows        = items,
                    subtotalRow = listOf("", "", "", "Subtotal", fmtRep(totFee), fmtRep(totKlaim), fmtRep(totBayar), fmtRep(totPph), fmtRep(totSisa), "")
                )
            }

            // Grand totals re-parse each group's subtotal strings in the same way.
            val grandFee   = groups.sumOf { it.subtotalRow[4].replace(",", "").toDoubleOrNull() ?: 0.0 }
            val grandKlaim = groups.sumOf { it.subtotalRow[5].replace(",", "").toDoubleOrNull() ?: 0.0 }
            val grandBayar = groups.sumOf { it.subtotalRow[6].replace(",", "").toDoubleOrNull() ?: 0.0 }
            val grandPph   = groups.sumOf { it.subtotalRow[7].replace(",", "").toDoubleOrNull() ?: 0.0 }
            val grandSisa  = groups.sumOf { it.subtotalRow[8].replace(",", "").toDoubleOrNull() ?: 0.0 }

            // The period label appears only when both bounds are given, even though either bound
            // alone still filters the rows.
            call.respond(BoRepData(
                true,
                "",
                "UTANG JASA REKANAN — Produksi",
                if (dari.isNotBlank() && sampai.isNotBlank()) "Periode: $dari s/d $sampai" else "Semua periode",
                footers     = listOf("GRAND TOTAL", "", "", "", fmtRep(grandFee), fmtRep(grandKlaim), fmtRep(grandBayar), fmtRep(grandPph), fmtRep(grandSisa), ""),
                columnWidths   = listOf("12%", "10%", "9%", "17%", "10%", "9%", "10%", "8%", "9%", "6%"),
                groups            = groups,
            ))
        }
    }
}
