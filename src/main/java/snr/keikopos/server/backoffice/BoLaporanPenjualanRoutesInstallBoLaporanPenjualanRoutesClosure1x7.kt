/*
 * Answers a back-office request with a sales report for one tenant over a period, grouped by the
 * supplier that owns each item. It reads the query parameters, finds the tenant database by email,
 * then loads the non-deleted sale details, headers, items and suppliers for that period. Each
 * detail row is joined to its customer and owning supplier and passed through the optional
 * filters. The rows are then bucketed per supplier with subtotals and a profit column, and grand
 * totals are summed across all groups into the response footer.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Laporan: Penjualan per Supplier. GRUP UTAMA = supplier PEMILIK BARANG.
 */
internal class BoLaporanPenjualanRoutesInstallBoLaporanPenjualanRoutesClosure1x7(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // Satu baris detail penjualan beserta kode supplier pemilik barangnya.
            data class BarisSU(
                val noTrx: String,
                val tanggal: String,
                val idx: Int,
                val customer: String,
                val kodeBarang: String,
                val namaBarang: String,
                val satuan: String,
                val qty: Double,
                val harga: Double,
                val subDiscount: Double,
                val subHpp: Double,
                val subTotal: Double,
                val kodeSupplier: String
            )

            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
            val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
            val supplierF = call.request.queryParameters["supplier"]?.trim().orEmpty()
            val lokasiF = call.request.queryParameters["lokasi"]?.trim().orEmpty()
            val barangF = call.request.queryParameters["barang"]?.trim().orEmpty()
            // Only email, dari and sampai are required. A blank supplier, lokasi or barang filter
            // means that filter is not applied.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                return call.respond(gagalData("email, dari, dan sampai wajib diisi"))
            }
            // A null result means no database is registered for the email, and the request ends
            // with 404.
            val tenantDb = registryService.getTenantDb(email)
                ?: return run {
                    call.response.status(HttpStatusCode.NotFound)
                    call.respond(gagalData("Database toko tidak ditemukan"))
                }

            val akhir = akhirHari(sampai)
            // Rows with isDeleted other than 0 are dropped from both details and heads, so a
            // soft-deleted sale line never reaches any total.
            val semuaDetail = tenantDb.jualDao().selectDetailsByPeriod(dari, akhir).filter { it.isDeleted == 0 }
            val heads = tenantDb.jualDao().selectHeadsByPeriod(dari, akhir).filter { it.isDeleted == 0 }
            // A detail whose nota has no surviving head gets an empty customer. If a nota appears
            // twice, associate keeps the later name.
            val custByNota = heads.associate { it.noTrx to (it.namaCustomer ?: "") }
            // The owning supplier comes from the item master, not the sale line. A deleted or
            // unknown item, or one with a null supplier, maps to "" and lands in the "(Tanpa
            // Supplier)" group.
            val supplierPerBarang = tenantDb.barangDao().selectAllList()
                .filter { it.isDeleted == 0 }.associate { it.kode to (it.supplier ?: "") }
            val namaPerKode = tenantDb.supplierDao().selectAllList()
                .filter { it.isDeleted == 0 }.associate { it.kode to (it.nama ?: it.kode) }

            // A supplier code with no active supplier record is shown as the raw code.
            fun namaGrupSup(kode: String) = if (kode.isBlank()) "(Tanpa Supplier)" else (namaPerKode[kode] ?: kode)

            val detail = semuaDetail.mapNotNull { d ->
                val sup = supplierPerBarang[d.kodeBarang ?: ""] ?: ""
                // Each filter is an exact, case-sensitive match against the trimmed parameter. The
                // supplier filter is compared with the item's owner, so filtering on "" is
                // impossible because blank means no filter.
                if (supplierF.isNotBlank() && sup != supplierF) return@mapNotNull null
                if (barangF.isNotBlank() && (d.kodeBarang ?: "") != barangF) return@mapNotNull null
                if (lokasiF.isNotBlank() && (d.lokasi ?: "") != lokasiF) return@mapNotNull null
                BarisSU(
                    noTrx = d.noTrx, tanggal = (d.tanggal ?: "").take(10), idx = d.idx,
                    customer = custByNota[d.noTrx] ?: "", kodeBarang = d.kodeBarang ?: "",
                    namaBarang = d.namaBarang ?: "", satuan = d.satuan ?: "",
                    qty = nRep(d.qty), harga = nRep(d.harga),
                    subDiscount = nRep(d.subDiscount), subHpp = nRep(d.subHpp), subTotal = nRep(d.subTotal),
                    kodeSupplier = sup
                )
            }

            val detailHeaders = listOf("No. Nota", "Tgl", "Customer", "Kode", "Nama Barang", "Satuan", "Qty", "Harga", "Disc", "Sub HPP", "Sub Total")
            val detailWidths = listOf("10%", "8%", "16%", "7%", "19%", "4%", "5%", "8%", "6%", "8%", "9%")

            val groups = mutableListOf<BoRepGroup>()
            var gQty = 0.0; var gDisc = 0.0; var gHpp = 0.0; var gTotal = 0.0

            // Groups are ordered by their display name, not their code.
            val bySup = detail.groupBy { it.kodeSupplier }.toList()
                .sortedBy { namaGrupSup(it.first) }

            for ((sup, rows) in bySup) {
                val nama = namaGrupSup(sup)
                // Dates are compared as strings holding their first 10 characters, with nota and
                // line index breaking ties.
                val r = rows.sortedWith(compareBy({ it.tanggal }, { it.noTrx }, { it.idx }))
                val sQty = r.sumOf { it.qty }; val sDisc = r.sumOf { it.subDiscount }
                val sHpp = r.sumOf { it.subHpp }; val sTotal = r.sumOf { it.subTotal }
                // Grand totals accumulate only what the filtered groups contain.
                gQty += sQty; gDisc += sDisc; gHpp += sHpp; gTotal += sTotal
                // The Nota column counts distinct nota numbers, so 3 lines from 2 notas show 2.
                // Laba is total minus discount minus HPP, so 100, 10 and 60 give 30.
                groups.add(BoRepGroup(
                    headColumns = listOf("Supplier", "Nota", "Qty", "Disc", "Sub HPP", "Sub Total", "Laba"),
                    headData = listOf(
                        nama,
                        r.map { it.noTrx }.distinct().size.toString(),
                        fmtRep(sQty), fmtRep(sDisc), fmtRep(sHpp),
                        fmtRep(sTotal), fmtRep(sTotal - sDisc - sHpp)
                    ),
                    detailHeaders = detailHeaders,
                    detailRows = r.map { b ->
                        listOf(b.noTrx, b.tanggal, b.customer, b.kodeBarang, b.namaBarang, b.satuan,
                            fmtRep(b.qty), fmtRep(b.harga), fmtRep(b.subDiscount), fmtRep(b.subHpp), fmtRep(b.subTotal))
                    },
                    detailColumnWidths = detailWidths
                ))
            }

            // The 11 footer cells line up with detailHeaders, so Qty falls under index 6 and Disc,
            // HPP and Total under 8 to 10. With no matching rows, groups is empty and the footer
            // shows fmtRep of zero.
            call.respond(BoRepData(
                success = true, "", title = "PENJUALAN PER SUPPLIER",
                subtitle = "Periode: $dari s/d $sampai — penjualan barang menurut supplier pemilik barang",
                footers = listOf("GRAND TOTAL", "", "", "", "", "", fmtRep(gQty), "", fmtRep(gDisc), fmtRep(gHpp), fmtRep(gTotal)),
                groups = groups
            ))
        }
    }
}
