/*
 * Builds a one-tenant sales summary for a date range and returns it as report groups. It reads the
 * query parameters, resolves the tenant database and gets filtered note headers and details from
 * dataTerfilter. The details are turned into flat rows, folded into per-category groups of
 * per-item sums, and sorted. Each category becomes one BoRepGroup, and a final RINGKASAN group
 * holds the grand totals. The header list supplies only the note count and the end-of-note
 * discount.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * GET handler: sales summary of one tenant for a period, grouped by category (jenis) and item.
 */
internal class BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesClosure1x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    /**
     * Every exit sends exactly one response: a 400 or 404 with gagal, or a single BoRepData.
     */
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email  = call.request.queryParameters["email"]?.trim().orEmpty()
            val dari   = call.request.queryParameters["dari"]?.trim().orEmpty()
            val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()

            // The three required parameters are checked before any database lookup, so a blank
            // value never reaches getTenantDb.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, gagal("email, dari, dan sampai wajib diisi")); return
            }

            // A null tenant database gives a 404, and the return inside run leaves invoke.
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan")); return
            }

            val customer     = call.request.queryParameters["customer"]?.trim().orEmpty()
            val user         = call.request.queryParameters["user"]?.trim().orEmpty()
            val filterBarang = call.request.queryParameters["barang"]?.trim().orEmpty()
            val filterJenis  = call.request.queryParameters["jenis"]?.trim().orEmpty()
            val lokasi       = call.request.queryParameters["lokasi"]?.trim().orEmpty()

            // The five optional filters are passed through even when empty.
            val (fHeads, fDet) = dataTerfilter(db, dari, sampai, customer, user, filterBarang, filterJenis, lokasi)

            // A null nama falls back to the code itself; with duplicate codes, associate keeps the
            // last one.
            val namaJenis = db.jenisDao().selectAllList().associate { it.kode to (it.nama ?: it.kode) }

            data class BarisSum(
                val jenisKode: String, val jenisNama: String,
                val kode: String, val nama: String, val satuan: String,
                val subTotalBruto: Double, val disc: Double, val hpp: Double, val qty: Double
            )

            // A blank jenis is labelled "(TANPA JENIS)", and a code missing from namaJenis shows
            // the code. satuan2 wins over satuan.
            val allBaris = fDet.map { d ->
                val kj = d.jenis.orEmpty()
                BarisSum(
                    kj, if (kj.isBlank()) "(TANPA JENIS)" else namaJenis[kj] ?: kj,
                    d.kodeBarang.orEmpty(), d.namaBarang.orEmpty(), d.satuan2 ?: d.satuan ?: "",
                    nRep(d.subTotal), nRep(d.subDiscount), nRep(d.subHpp), nRep(d.qty)
                )
            }

            data class ItemSum(
                val kode: String, val nama: String, val satuan: String,
                val qty: Double, val subTotal: Double, val disc: Double, val hpp: Double
            ) {
                /**
                 * Example: subTotal 100, disc 10, hpp 60 gives margin 30 and 30%. A zero or
                 * negative subTotal gives 0% instead of dividing.
                 */
                val margin get() = subTotal - disc - hpp
                val marginPersen get() = if (subTotal > 0.0) margin / subTotal * 100.0 else 0.0
            }
            data class GrupSum(
                val jenisKode: String, val jenisNama: String,
                val items: List<ItemSum>
            ) {
                val qty get() = items.sumOf { it.qty }
                val subTotal get() = items.sumOf { it.subTotal }
                val disc get() = items.sumOf { it.disc }
                val hpp get() = items.sumOf { it.hpp }
                val margin get() = subTotal - disc - hpp
                val marginPersen get() = if (subTotal > 0.0) margin / subTotal * 100.0 else 0.0
            }

            // Items are merged by kode within each category, taking nama and satuan from the first
            // row. They are ordered by subTotal descending, then kode. Categories sort by name,
            // but blank names and names starting with "(" sort as "~", which puts "(TANPA JENIS)"
            // after the lettered names.
            val grup = allBaris.groupBy { it.jenisKode to it.jenisNama }.map { (key, rows) ->
                GrupSum(key.first, key.second, rows.groupBy { it.kode }.map { (kode, r) ->
                    ItemSum(kode, r.first().nama, r.first().satuan,
                        r.sumOf { it.qty }, r.sumOf { it.subTotalBruto }, r.sumOf { it.disc }, r.sumOf { it.hpp })
                }.sortedWith(compareByDescending<ItemSum> { it.subTotal }.thenBy { it.kode }))
            }.sortedWith(compareBy({ it.jenisNama.ifBlank { "~" }.takeIf { n -> !n.startsWith("(") } ?: "~" }, { it.jenisKode }))

            // hSum and wSum both have nine entries to match each detail row. wRingkasan has ten to
            // allow for the optional end-of-note discount column.
            val hSum        = listOf("Kode","Nama Barang","Sat","Qty","Sub Total","Disc","HPP","Margin (R/L)","%")
            val wSum        = listOf("10%","24%","5%","7%","13%","10%","12%","13%","6%")
            val wRingkasan  = listOf("14%","10%","10%","8%","13%","10%","10%","11%","7%","7%")

            val groups = mutableListOf<BoRepGroup>()

            // The group heading appends the code in parentheses only when it is non-blank.
            grup.forEach { g ->
                groups += BoRepGroup(
                    headData = listOf("${g.jenisNama}${if (g.jenisKode.isNotBlank()) " (${g.jenisKode})" else ""}"),
                    detailHeaders = hSum, detailColumnWidths = wSum,
                    detailRows = g.items.map { listOf(it.kode, it.nama, it.satuan,
                        fmtRep(it.qty), fmtRep(it.subTotal), fmtRep(it.disc),
                        fmtRep(it.hpp), fmtRep(it.margin), fmtRep(it.marginPersen)) },
                    subtotalRow = listOf("", "", "SUBTOTAL ${g.items.size} item",
                        fmtRep(g.qty), fmtRep(g.subTotal), fmtRep(g.disc),
                        fmtRep(g.hpp), fmtRep(g.margin), fmtRep(g.marginPersen))
                )
            }

            // Grand totals are summed from the groups, so they equal the sum of the category
            // subtotal rows.
            val gQty        = grup.sumOf { it.qty }
            val gSub        = grup.sumOf { it.subTotal }
            val gDisc       = grup.sumOf { it.disc }
            val gHpp        = grup.sumOf { it.hpp }
            val gMargin     = gSub - gDisc - gHpp
            val gMarginPct  = if (gSub > 0.0) gMargin / gSub * 100.0 else 0.0
            // The end-of-note discount comes from the headers and is not subtracted in gMargin.
            val gDiscAkhir  = fHeads.sumOf { nRep(it.discAkhir) }

            val rLabel = mutableListOf("Jumlah Kategori", "Jumlah Item", "Jumlah Nota",
                "Qty", "Sub Total", "Disc", "HPP", "Margin (R/L)", "Margin %")
            val rValue = mutableListOf(
                "${grup.size}", "${grup.sumOf { it.items.size }}", "${fHeads.size}",
                fmtRep(gQty), fmtRep(gSub), fmtRep(gDisc),
                fmtRep(gHpp), fmtRep(gMargin), fmtRep(gMarginPct)
            )
            // The tenth column is added only when the discount is nonzero, keeping labels and
            // values the same length.
            if (gDiscAkhir != 0.0) { rLabel += "Disc Akhir Nota"; rValue += fmtRep(gDiscAkhir) }

            // The summary group has no detail rows: its labels serve as headers and its values as
            // the subtotal row.
            groups += BoRepGroup(
                headData = listOf("RINGKASAN"),
                detailHeaders = rLabel, detailColumnWidths = wRingkasan,
                subtotalRow  = rValue
            )

            call.respond(BoRepData(
                success   = true,
                message   = "",
                title     = "LAPORAN SALES SUMARIES (ITEM & KATEGORI)",
                subtitle      = "Periode: $dari s/d $sampai — Margin (R/L) = Sub Total − Disc − HPP",
                groups    = groups,
                landscape = false
            ))
        }
    }
}
