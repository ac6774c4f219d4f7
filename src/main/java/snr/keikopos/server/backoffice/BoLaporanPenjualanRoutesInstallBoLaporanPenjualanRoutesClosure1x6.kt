/*
 * Builds a per-customer sales report from query parameters: it loads the tenant database for the
 * given email, keeps sale headers in the period that match the optional customer, then keeps their
 * detail lines that match the optional item and location. Detail lines become flat rows, sorted
 * and grouped into one report group per customer name. Each group has a summary taken from header
 * amounts and a table of item rows with per-note and per-customer subtotals. Detail-row sums also
 * feed the grand total footer.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.*
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Laporan Penjualan Per Customer: sub per customer (ringkasan + rincian barang per nota)
internal class BoLaporanPenjualanRoutesInstallBoLaporanPenjualanRoutesClosure1x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    /**
     * Runs once per request and returns early in two cases: a 400 response when email, dari or
     * sampai is blank, and a 404 response when the registry has no database for the email.
     */
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing parameter becomes an empty string, so a blank customer, lokasi or barang
            // means no filter on that field.
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val dari = call.request.queryParameters["dari"]?.trim() ?: ""
            val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
            val customer = call.request.queryParameters["customer"]?.trim() ?: ""
            val lokasi = call.request.queryParameters["lokasi"]?.trim() ?: ""
            val barang = call.request.queryParameters["barang"]?.trim() ?: ""

            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagalData("email, dari, dan sampai wajib diisi")); return
            }
            val db = registryService.getTenantDb(email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagalData("Database toko tidak ditemukan")); return
            }

            // The same end bound is used for both the header query and the detail query, so both
            // read the range dari..s.
            val s = akhirHari(sampai)
            // Header lolos filter pelanggan (berlaku utk mode ringkasan maupun rincian)
            val fHeads = db.jualDao().selectHeadsByPeriod(dari, s)
                .filter { it.isDeleted == 0 }
                .filter { customer.isBlank() || (it.customer ?: "") == customer }
            // The detail filter uses this set, so a detail line is dropped when its header is
            // deleted or belongs to another customer, even if its own date is in range.
            val notaSet = fHeads.map { it.noTrx }.toSet()

            // Detil: filter per nota + barang/lokasi
            val details = db.jualDao().selectDetailsByPeriod(dari, s)
                .filter { it.isDeleted == 0 && it.noTrx in notaSet }
                .filter { barang.isBlank() || (it.kodeBarang ?: "") == barang }
                .filter { lokasi.isBlank() || (it.lokasi ?: "") == lokasi }
            val detsByNota = details.groupBy { it.noTrx }

            // Satu baris per item detail nota
            val groupedFlat = fHeads.flatMap { h ->
                (detsByNota[h.noTrx] ?: emptyList()).map { d ->
                    BarisCU(
                        namaPelanggan = (h.namaCustomer ?: "").ifBlank { "UMUM" },
                        noTrx = d.noTrx,
                        tanggal = (d.tanggal ?: h.tanggal ?: "").take(10),
                        idx = d.idx,
                        kode = d.kodeBarang ?: "",
                        nama = d.namaBarang ?: "",
                        satuan = d.satuan ?: "",
                        quantity = nRep(d.qty),
                        hpp = nRep(d.hpp),
                        harga = nRep(d.harga),
                        subTotal = nRep(d.subTotal),
                        subDiscount = nRep(d.subDiscount),
                        subHpp = nRep(d.subHpp)
                    )
                }
            }
            val adaFilterDetail = lokasi.isNotBlank() || barang.isNotBlank()
            // Nota yang masih punya baris detail setelah filter barang/lokasi.
            val notaTampil = groupedFlat.map { it.noTrx }.toSet()
            // Ringkasan (Total/Disc/Bayar/Sisa) dari nota lolos filter; bila ada filter barang/lokasi,
            // hanya nota yang masih punya baris detail.
            // labaKotor = SUM(subTotal) - SUM(subHpp) - SUM(subDiscount) - SUM(discAkhir).
            // Rincian & grand total pakai baris hasil filter (groupedFlat).
            val notaRingkasan = if (adaFilterDetail) fHeads.filter { it.noTrx in notaTampil } else fHeads
            // The key is built exactly as namaPelanggan is built for rows, so summaryMap keys line
            // up with the row groups.
            val byPel = notaRingkasan.groupBy { (it.namaCustomer ?: "").ifBlank { "UMUM" } }
            val summaryMap = byPel.mapValues { (pel, list) ->
                val baris = groupedFlat.filter { it.namaPelanggan == pel }
                RingkasanCU(
                    jumlahNota = list.size,
                    totalNetto = list.sumOf { it.total - nRep(it.discount) - nRep(it.discAkhir) + nRep(it.charge) },
                    discAkhir = list.sumOf { nRep(it.discAkhir) },
                    charge = list.sumOf { nRep(it.charge) },
                    bayar = list.sumOf { nRep(it.bayar) },
                    sisa = list.sumOf { nRep(it.sisa) },
                    labaKotor = baris.sumOf { it.subTotal } - baris.sumOf { it.subHpp } -
                        baris.sumOf { it.subDiscount } - list.sumOf { nRep(it.discAkhir) }
                )
            }

            // The headers, the widths, every row and the footers all have nine cells that match by
            // position.
            val detHeaders = listOf("Item", "Kode", "Nama Barang", "Satuan", "Qty", "Harga", "Disc", "HPP", "SubTotal")
            val detWidths = listOf("4%", "9%", "26%", "7%", "7%", "12%", "10%", "12%", "13%")

            // groupBy keeps the order in which it meets items, so this sort sets the order of
            // customers, of notes within a customer (by date, then noTrx) and of item lines.
            val sorted = groupedFlat.sortedWith(compareBy({ it.namaPelanggan }, { it.tanggal }, { it.noTrx }, { it.idx }))
            // Customers that appear only in summaryMap are added after the others. With no detail
            // filter, this happens when none of a customer's notes have detail rows. Such a group
            // has an empty table and zero subtotals.
            val pelanggans = LinkedHashSet<String>(sorted.map { it.namaPelanggan }).apply { addAll(summaryMap.keys) }

            var gQty = 0.0; var gSubHpp = 0.0; var gSubTotal = 0.0
            val detailGroups = ArrayList<BoRepGroup>()
            for (pel in pelanggans) {
                val pelItems = sorted.filter { it.namaPelanggan == pel }
                val rows = ArrayList<List<String>>()
                // Each note gives a caption row, then its item rows, then a subtotal row that
                // fills only the HPP and SubTotal columns.
                for ((noTrx, items) in pelItems.groupBy { it.noTrx }) {
                    rows.add(listOf("", "", "Nota $noTrx — ${items.first().tanggal}", "", "", "", "", "", ""))
                    items.forEach { b ->
                        rows.add(listOf(b.idx.toString(), b.kode, b.nama, b.satuan,
                            fmtRep(b.quantity), fmtRep(b.harga), fmtRep(b.subDiscount), fmtRep(b.hpp), fmtRep(b.subTotal)))
                    }
                    rows.add(listOf("", "", "Subtotal nota", "", "", "", "",
                        fmtRep(items.sumOf { it.subHpp }), fmtRep(items.sumOf { it.subTotal })))
                }
                val q = pelItems.sumOf { it.quantity }; val h = pelItems.sumOf { it.subHpp }; val t = pelItems.sumOf { it.subTotal }
                val sDisc = pelItems.sumOf { it.subDiscount }
                // The grand totals add only detail-row sums, so header-only amounts such as charge
                // or discAkhir never reach the footer.
                gQty += q; gSubHpp += h; gSubTotal += t

                val sm = summaryMap[pel]
                // When a customer has no summary, the code uses fallbacks: the note count comes
                // from distinct noTrx in the rows, the total from the item subTotal sum, and the
                // profit from t - h - sDisc, without discAkhir.
                val jn = sm?.jumlahNota ?: pelItems.map { it.noTrx }.distinct().size
                val sumHeaders = listOf("Customer", "Nota", "Total", "DiscAkhir", "Charge", "Bayar", "Sisa", "Laba")
                val sumVals = listOf(pel, jn.toString(),
                    fmtRep(sm?.totalNetto ?: t), fmtRep(sm?.discAkhir ?: 0.0), fmtRep(sm?.charge ?: 0.0),
                    fmtRep(sm?.bayar ?: 0.0), fmtRep(sm?.sisa ?: 0.0),
                    fmtRep(sm?.labaKotor ?: (t - h - sDisc)))
                val subFooter = listOf("", "", "SUBTOTAL $pel", "", fmtRep(q), "", "", fmtRep(h), fmtRep(t))
                detailGroups.add(BoRepGroup(sumHeaders, sumVals, detHeaders, rows, detWidths, subFooter))
            }

            // The footer fills only the Qty, HPP and SubTotal columns, matching the subFooter
            // layout of each customer.
            call.respond(BoRepData(
                success = true,
                "",
                title = "PENJUALAN PER CUSTOMER",
                subtitle = "Periode: $dari s/d $sampai",
                footers = listOf("", "", "GRAND TOTAL", "", fmtRep(gQty), "", "", fmtRep(gSubHpp), fmtRep(gSubTotal)),
                groups = detailGroups
            ))
        }
    }

    /**
     * Holds one detail line with its numbers already passed through nRep. namaPelanggan is the
     * grouping key shared with summaryMap.
     */
    private data class BarisCU(
        val namaPelanggan: String, val noTrx: String, val tanggal: String, val idx: Int,
        val kode: String, val nama: String, val satuan: String,
        val hpp: Double, val harga: Double, val quantity: Double, val subHpp: Double, val subTotal: Double, val subDiscount: Double
    )

    // Ringkasan per pelanggan: Total/Disc/Charge/Bayar/Sisa dijumlah dari header nota,
    // labaKotor dari baris detail dikurangi discAkhir.
    private data class RingkasanCU(
        val jumlahNota: Int, val totalNetto: Double,
        val discAkhir: Double, val charge: Double, val bayar: Double, val sisa: Double,
        val labaKotor: Double
    )
}
