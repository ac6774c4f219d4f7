/*
 * Serves a report of finished-goods production cost per completed production order (SPK) for one
 * tenant, filtered by a period given in query parameters. Each order's material uses are costed
 * and summed, then divided by the quantity it produced to get a per-unit cost. Orders become
 * string rows whose column order must match the header list, and the rows are grouped by the
 * production code column before being sent back as report data.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// ================================================================================================
/* ------------------ laporan HPP produk jadi (titip produksi) ------------------ */
// ================================================================================================

internal class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x10(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            // Values are trimmed first, so whitespace-only parameters also get a 400 response.
            call.response.status(HttpStatusCode.BadRequest); call.respond(gagal("email, dari, dan sampai wajib diisi")); return
        }
        // An email with no tenant database gets a 404 response, and nothing more is read.
        val db = registryService.getTenantDb(email) ?: run {
            call.response.status(HttpStatusCode.NotFound); call.respond(gagal("Database toko tidak ditemukan")); return
        }

        // Period on the SPK date; the end bound compares only as many characters as it has
        val spkList = db.productionOrderDao().selectAllList().filter {
            it.isDeleted == 0 && it.status == "COMPLETED" &&
                (it.tanggal ?: "") >= dari && (it.tanggal ?: "").take(sampai.length) <= sampai
        }
        val varianMap = db.barangVarianDao().selectAll().filter { it.isDeleted == 0 }.associateBy { it.id }
        val unitMap = unitHidup(db).associateBy { it.id }
        val bMap = barangMapHidup(db)
        val rekananMap = db.rekananDao().selectAllList().associateBy { it.id }

        // Materials and results are indexed by SPK number once, so an order with neither gets
        // empty lists and zero totals.
        val materialsBySpk = db.productionMaterialUseDao().selectAllList().filter { it.isDeleted == 0 }.groupBy { it.noSpk }
        val resultsBySpk = db.productionResultDao().selectAllList().filter { it.isDeleted == 0 }.groupBy { it.noSpk }

        val rowList = spkList.map { spk ->
            val mats = materialsBySpk[spk.noSpk] ?: emptyList()
            val results = resultsBySpk[spk.noSpk] ?: emptyList()
            var totalHpp = 0.0
            mats.forEach { m ->
                val varian = varianMap[m.varianId]
                val unit = unitMap[m.unitId]
                // Variant cost wins over unit cost, then zero; for example qty 2 at cost 1500 adds
                // 3000.
                val hpp = varian?.hpp ?: unit?.hpp ?: 0.0
                totalHpp += m.qty * hpp
            }
            val totalQty = results.sumOf { it.qty }
            // The zero-quantity guard avoids division by zero; for example 3000 over a quantity of
            // 4 gives 750.
            val hppUnit = if (totalQty > 0) totalHpp / totalQty else 0.0
            val produkJadi = results.mapNotNull { r ->
                val bb = bMap[r.kodeProduk]
                // A product code with no live item record is shown as the raw code.
                val nama = bb?.nama ?: r.kodeProduk
                "${nama} (${r.qty})"
            }.joinToString(", ")
            // Position matters, because each value sits under the header at the same index.
            listOf(
                spk.noSpk,
                spk.kodeProduksi ?: "-",
                rekananMap[spk.rekananId]?.nama ?: "-",
                fmtRep(totalHpp),
                fmtRep(totalQty),
                fmtRep(hppUnit),
                produkJadi
            )
        }

        val headers = listOf("No SPK", "Kode Produksi", "Rekanan", "Total HPP Material", "Qty Hasil", "HPP/Unit", "Produk Jadi")
        // The grouping key must be spelled exactly as one of the header strings.
        val dataGrp = kelompokkan(headers, rowList, listOf("Kode Produksi"))
        call.respond(
            BoRepData(
                true, "", "HPP PRODUK JADI (TITIP PRODUKSI)",
                "Periode: $dari s/d $sampai",
                dataGrp.headers, rows = dataGrp.rows, groups = dataGrp.groups
            )
        )
    }
}
