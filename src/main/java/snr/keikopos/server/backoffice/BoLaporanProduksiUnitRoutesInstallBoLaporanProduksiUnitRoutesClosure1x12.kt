/*
 * Handles a GET request for a per-SPK production cost report: it reads filters from the query
 * string, finds the tenant database by email, and keeps only the production orders that match. It
 * loads the goods, variant, partner, material-use, overhead, plan and result tables once into
 * lookup maps. It then turns each order into a report group: a header row, material and overhead
 * detail rows, and a subtotal. Grand totals are summed back from the subtotals of those groups.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Laporan Produksi — Detail Biaya per SPK
// Filter pakai tanggal SPK (s.tanggal)
internal class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x12(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) { with(routingContext) {
    val email = call.request.queryParameters["email"]?.trim() ?: ""
    val statusFilter = call.request.queryParameters["status"]?.trim() ?: ""
    val barangFilter = call.request.queryParameters["barang"]?.trim() ?: ""
    val lokasiFilter = call.request.queryParameters["lokasi"]?.trim() ?: ""
    val tipeProduksi = call.request.queryParameters["tipeProduksi"]?.trim() ?: ""
    val dari = call.request.queryParameters["dari"]?.trim() ?: ""
    val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
    // All three values are required, so the date filter below always has both bounds.
    if (email.isBlank() || dari.isBlank() || sampai.isBlank()) { call.response.status(HttpStatusCode.BadRequest); call.respond(gagal("email, dari, dan sampai wajib diisi")); return }
    // A null lookup for this email returns 404 before any table is read.
    val tenantDb = registryService.getTenantDb(email) ?: run { call.response.status(HttpStatusCode.NotFound); call.respond(gagal("Database toko tidak ditemukan")); return }
    val spks = tenantDb.productionOrderDao().selectAllList().filter {
        // Dates are compared as strings; a null tanggal becomes "", which sorts below any
        // non-blank dari, so orders without a date are dropped.
        it.isDeleted == 0 &&
        (statusFilter.isEmpty() || it.status == statusFilter) &&
        (barangFilter.isEmpty() || it.kodeProduk == barangFilter) &&
        (lokasiFilter.isEmpty() || it.lokasi == lokasiFilter) &&
        (tipeProduksi.isEmpty() || it.tipeProduksi == tipeProduksi) &&
        (dari.isEmpty() || (it.tanggal ?: "") >= dari) &&
        (sampai.isEmpty() || (it.tanggal ?: "") <= sampai)
    }
    // Whole tables are loaded once so each order resolves names, variants and costs from memory;
    // associateBy keeps the last row when keys repeat.
    val barangMap  = tenantDb.barangDao().selectAllList().associateBy { it.kode }
    val varianMap  = tenantDb.barangVarianDao().selectAll().filter { it.isDeleted == 0 }.associateBy { it.id }
    val rekananMap = tenantDb.rekananDao().selectAllList().associateBy { it.id }
    // Grouping by noSpk lets each order fetch its own rows directly, with an empty list when it
    // has none.
    val bahanBySpk = tenantDb.productionMaterialUseDao().selectAllList().filter { it.isDeleted == 0 }.groupBy { it.noSpk }
    val ovhBySpk   = tenantDb.productionOverheadCostDao().selectAllList().filter { it.isDeleted == 0 }.groupBy { it.noSpk }
    val planBySpk  = tenantDb.productionPlanDao().selectAllList().filter { it.isDeleted == 0 }.groupBy { it.noSpk }
    val hasilBySpk = tenantDb.productionResultDao().selectAllList().filter { it.isDeleted == 0 }.groupBy { it.noSpk }

    val groups = spks.map { s ->
        val barang  = barangMap[s.kodeProduk]
        val pName   = barang?.nama ?: s.kodeProduk
        val bahan   = bahanBySpk[s.noSpk] ?: emptyList()
        var sumQty  = 0.0; var sumBiaya = 0.0
        val matRows: List<List<String>> = bahan.map { m ->
            val mk = m.kodeBahan.take(15); var mn = barangMap[m.kodeBahan]?.nama ?: m.kodeBahan
            // The variant label is "nilai1 / nilai2" and is appended in parentheses only when it
            // is not blank.
            val v = m.varianId?.let { varianMap[it] }; if (v != null) { val vl = buildString { append(v.nilai1 ?: ""); v.nilai2?.let { append(" / $it") } }; if (vl.isNotBlank()) mn = "$mn ($vl)" }
            // Cost uses the goods hpp, or 0 when it is missing; for example qty 2 at hpp 1500
            // gives 3000.
            val hpp = barangMap[m.kodeBahan]?.hpp ?: 0.0; val t = m.qty * hpp
            // sumQty counts material quantities only; overhead adds to cost but not to quantity.
            sumQty += m.qty; sumBiaya += t
            listOf(mk, mn, fmtRep(m.qty), m.satuan ?: "", fmtRep(hpp), fmtRep(t))
        }
        val ovh = ovhBySpk[s.noSpk] ?: emptyList()
        val ovhRows: List<List<String>> = ovh.map { listOf("", it.nama, "", "", "", fmtRep(it.biaya)) }
        val totalOv   = ovh.sumOf { it.biaya }
        val allRows   = matRows + ovhRows
        val grandTotal = sumBiaya + totalOv
        // For example, material 3000 plus overhead 500 over 7 finished units gives 500 per unit;
        // zero finished avoids the division.
        val hppUnit   = if (s.qtySelesai > 0.0) grandTotal / s.qtySelesai else 0.0
        // Unknown status codes pass through unchanged.
        val statLabel = when (s.status) { "OPEN" -> "BUKA"; "IN_PROGRESS" -> "PROSES"; "COMPLETED" -> "SELESAI"; "CANCELLED" -> "BATAL"; else -> s.status }
        val tipeLabel = if (s.tipeProduksi == "TITIP") "TITIP" else "IN_HOUSE"
        // A partner name appears only for TITIP orders; a blank id gives "", and a missing or
        // blank name gives "-".
        val rekananNama = if (s.tipeProduksi == "TITIP")
            if (s.rekananId.isNullOrBlank()) "" else (rekananMap[s.rekananId!!]?.nama?.ifBlank { "-" } ?: "-")
        else ""
        val plans = planBySpk[s.noSpk] ?: emptyList()
        // Lists each plan as "name (qtyRencana)" plus a [variant] when present, joined by "; ";
        // with no plans it shows the order's own product name.
        val produkCell = buildString { if (plans.isNotEmpty()) { plans.forEachIndexed { i, pl -> val pn = barangMap[pl.kodeProduk]?.nama ?: pl.kodeProduk; if (i>0) append("; "); append("$pn (${fmtRep(pl.qtyRencana)})"); val pv = pl.varianId?.let { varianMap[it] }; if (pv != null) { val vl = buildString { append(pv.nilai1 ?: ""); pv.nilai2?.let { append(" / $it") } }; if (vl.isNotBlank()) append(" [$vl]") } } } else { append(pName) } }
        val hasilList = hasilBySpk[s.noSpk] ?: emptyList()
        // Same layout for results, plus "Gagal:" when qtyGagal is positive; empty when there are
        // no results.
        val hasilCell = buildString { hasilList.forEachIndexed { i, hr -> val hn = barangMap[hr.kodeProduk]?.nama ?: hr.kodeProduk; if (i>0) append("; "); append("$hn (${fmtRep(hr.qty)})"); if (hr.qtyGagal > 0.0) append(" Gagal:${fmtRep(hr.qtyGagal)}"); val hv = hr.varianId?.let { varianMap[it] }; if (hv != null) { val vl = buildString { append(hv.nilai1 ?: ""); hv.nilai2?.let { append(" / $it") } }; if (vl.isNotBlank()) append(" [$vl]") } } }
        BoRepGroup(
            headColumns = listOf("No.SPK","Tgl","Tipe","Rekanan","Kirim","Terima","Mulai","Keterangan","Produk","Hasil","Rencana","Hasil Total","HPP/Unit","Status","Lokasi","Biaya"),
            headData = listOf(s.noSpk, s.tanggal ?: "", tipeLabel, rekananNama, s.tglKirim ?: "", s.tglTerima ?: "", s.tglMulai ?: "", s.keterangan ?: "", produkCell, hasilCell, fmtRep(s.qtyRencana), fmtRep(s.qtySelesai), if (s.qtySelesai > 0.0) fmtRep(hppUnit) else "", statLabel, s.lokasi ?: "", fmtRep(grandTotal)),
            detailHeaders = listOf("Kode","Nama Bahan","Qty","Sat","HPP","Total"),
            detailRows       = allRows,
            subtotalRow = listOf("", "Total", fmtRep(sumQty), "", "", fmtRep(grandTotal))
        )
    }
    // Parses the formatted subtotal text back to numbers by dropping dots and turning commas into
    // decimal points, e.g. "1.234,5" becomes 1234.5; text that cannot be parsed counts as 0.
    val grandQty   = groups.sumOf { it.subtotalRow.getOrNull(2)?.replace(".", "")?.replace(",", ".")?.toDoubleOrNull() ?: 0.0 }
    val grandTotal = groups.sumOf { it.subtotalRow.getOrNull(5)?.replace(".", "")?.replace(",", ".")?.toDoubleOrNull() ?: 0.0 }
    call.respond(BoRepData(true, "", "DAFTAR SPK", "",
        footers = listOf("GRAND TOTAL", "", fmtRep(grandQty), "", "", fmtRep(grandTotal)),
        groups = groups))
    } }
}
