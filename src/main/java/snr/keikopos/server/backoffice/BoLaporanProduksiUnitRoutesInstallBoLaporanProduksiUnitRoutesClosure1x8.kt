/*
 * Serves a per-unit sales report as a Ktor route handler. It checks the email and date-range query
 * parameters, finds the tenant database through the registry, then reads units, items and sale
 * details for the period. Sale details are matched to units by item code and unit id and summed
 * per unit. The rows are returned grouped by production code and name.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Works as a suspend lambda over the RoutingContext, so it can be used directly as a route body;
 * registryService is its only state.
 */
internal class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x8(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.request.queryParameters["email"]?.trim() ?: ""
        val dari  = context.call.request.queryParameters["dari"]?.trim() ?: ""
        val sampai = context.call.request.queryParameters["sampai"]?.trim() ?: ""
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            context.call.response.status(HttpStatusCode.BadRequest)
            context.call.respond(gagal("email, dari, dan sampai wajib diisi")); return
        }
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            context.call.response.status(HttpStatusCode.NotFound)
            context.call.respond(gagal("Database toko tidak ditemukan")); return
        }
        // A value of 10 characters or fewer is treated as a bare date and extended to the day's
        // last second, so sales on the end day fall inside the range; longer values are used as
        // given.
        val sampaiLengkap = if (sampai.length <= 10) "$sampai 23:59:59" else sampai

        val units = unitHidup(tenantDb)
        val unitMap = units.associateBy { it.id }
        val bMap = barangMapHidup(tenantDb)

        // Group by kodeBarang
        val unitsByBarang = units.groupBy { it.kodeBarang }

        // Sales details in the period, grouped by kodeBarang
        val dao = tenantDb.jualDao()
        // Details with no item code are grouped under the empty-string key.
        val jualByKode = dao.selectDetailsByTanggalRange(dari, sampaiLengkap)
            .groupBy { it.kodeBarang ?: "" }

        val rows = mutableListOf<List<String>>()
        for ((kodeBarang, barisUnit) in unitsByBarang) {
            val b = bMap[kodeBarang]
            val jualDetails = jualByKode[kodeBarang] ?: emptyList()
            // Filter only details for units of this barang
            val unitIds = barisUnit.map { it.id }.toSet()
            // Drops details with no unit id or whose unit belongs to another item, which keeps the
            // !! on unitId below from failing.
            val unitDetails = jualDetails.filter { it.unitId != null && it.unitId in unitIds }
            val grouped = unitDetails.groupBy { it.unitId!! }
            for ((unitId, details) in grouped) {
                val unit = unitMap[unitId] ?: continue
                // Null qty or subtotal counts as zero; for example qty 2.0, null and 1.5 sums to
                // 3.5.
                val qty = details.sumOf { it.qty ?: 0.0 }
                val nilai = details.sumOf { it.subTotal ?: 0.0 }
                // Each transaction number is listed once, while the "trx" count below is the
                // number of detail lines, details.size.
                val noTrxs = details.map { it.noTrx }.distinct().joinToString(", ")
                rows += listOf(
                    unit.kodeProduksi ?: "",
                    b?.nama ?: "",
                    unit.barcode ?: "",
                    fmtRep(qty),
                    fmtRep(nilai),
                    "${details.size}trx",
                    noTrxs,
                )
            }
        }

        // The header order must match the order of the values in each row.
        val headers = listOf("Kode Produksi", "Nama", "Barcode", "Total Qty", "Total Nilai", "Jml Trx", "No Trx")
        val kelompok = kelompokkan(headers, rows, listOf("Kode Produksi", "Nama"))
        // The period line shows sampai as received, not the extended end time.
        context.call.respond(BoRepData(
            true, "", "PENJUALAN UNIT",
            "Periode: $dari s/d $sampai",
            kelompok.headers, rows = kelompok.rows, groups = kelompok.groups,
        ))
    }
}
