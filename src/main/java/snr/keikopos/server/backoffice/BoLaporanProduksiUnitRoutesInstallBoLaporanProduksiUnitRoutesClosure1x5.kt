/*
 * Serves a purchase-unit report from query parameters: it checks the required ones, resolves the
 * tenant database through registryService, keeps live units created in the period, and optionally
 * narrows them by item code and unit id. Units are then sorted by DO number, joined to the newest
 * purchase head with the same DO, and turned into rows in header order. Those rows are grouped
 * with kelompokkanDenganSubtotal, and a TOTAL footer is added before the BoRepData response is
 * sent.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Laporan pembelian unit per DO: filter periode wajib; dikelompokkan per No. DO dengan subtotal (roll). */
internal class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x5(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
            val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
            val kodeBarang = call.request.queryParameters["barang"]?.trim().orEmpty()
            val unitId = call.request.queryParameters["unit"]?.trim().orEmpty()
            // barang and unit are optional, and a blank value means no filter; the three checked
            // parameters are required.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, gagal("email, dari, dan sampai wajib diisi"))
                return
            }
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan"))
                return
            }
            // Tanggal tanpa jam dianggap sampai akhir hari
            val sampaiLengkap = if (sampai.length <= 10) "$sampai 23:59:59" else sampai
            // The period check compares strings, so it holds only when created shares the text
            // format of dari and sampai; units whose created is null or blank are always dropped.
            val units = db.unitHidup()
                .filter { !it.created.isNullOrBlank() && it.created!! >= dari && it.created!! <= sampaiLengkap }
                .let { list -> if (kodeBarang.isBlank()) list else list.filter { it.kodeBarang == kodeBarang } }
                .let { list -> if (unitId.isBlank()) list else list.filter { it.id == unitId } }
            val headers = listOf("No. DO", "NoTrx Beli", "Tanggal", "Supplier", "Kode Produksi", "Barcode", "Nama Unit", "Qty", "HPP", "Nilai", "Status")
            // With no matching units the response keeps the headers and has no rows, and the
            // purchase lookup is skipped.
            if (units.isEmpty()) {
                call.respond(BoRepData(true, "", "PEMBELIAN UNIT", "Periode: $dari s/d $sampai", headers, rows = emptyList()))
                return
            }
            // Only non-deleted heads with a DO number count; when several heads share a DO, the
            // one with the largest tanggal string is kept, and a null tanggal ranks as empty.
            val beliHeads = db.beliDao().selectAllHeadList()
                .filter { it.isDeleted == 0 && !it.noDo.isNullOrBlank() }
                .groupBy { it.noDo!! }
                .mapValues { (_, beli) -> beli.maxByOrNull { it.tanggal ?: "" } }
            // false sorts before true, so units with a DO come first, followed by DO order and
            // then creation time, which keeps each DO's rows adjacent.
            val unitsSorted = units.sortedWith(compareBy(
                { it.noDo.isNullOrBlank() },
                { it.noDo ?: "" },
                { it.created ?: "" }
            ))
            val rowsData = unitsSorted.map { u ->
                val beli = u.noDo?.let { beliHeads[it] }
                // Values must follow the headers order; Tanggal is cut to its first 16 characters,
                // and Supplier falls back from the unit name to the purchase name, then the
                // supplier code, then "-".
                listOf(
                    u.noDo.takeIf { !it.isNullOrBlank() } ?: "Tanpa No. DO",
                    beli?.noTrx ?: "-",
                    (u.created ?: "").take(16),
                    u.namaSupplier ?: beli?.namaSupplier ?: u.supplierKode ?: "-",
                    u.kodeProduksi ?: "-",
                    u.barcode ?: "-",
                    u.nama ?: "-",
                    fmtRep(u.stok),
                    fmtRep(u.hpp),
                    fmtRep(u.stok * u.hpp),
                    u.status,
                )
            }
            // No. DO, NoTrx Beli and Supplier are passed as the grouping columns, with "roll" as
            // the unit label.
            val kelompok = kelompokkanDenganSubtotal(headers, rowsData, listOf("No. DO", "NoTrx Beli", "Supplier"), "roll")
            // When no groups come back, the total uses the flat rows; otherwise it uses every
            // group's detail rows together.
            val totalFlat = if (kelompok.groups.isEmpty()) {
                buildAlignedSummaryRep(kelompok.headers, kelompok.rows, "TOTAL", "roll")
            } else {
                buildAlignedSummaryRep(kelompok.detailHeaders, kelompok.groups.flatMap { it.detailRows }, "TOTAL", "roll")
            }
            call.respond(
                BoRepData(
                    true,
                    "",
                    "PEMBELIAN UNIT",
                    "Periode: $dari s/d $sampai",
                    kelompok.headers,
                    rows = kelompok.rows,
                    footers = totalFlat,
                    groups = kelompok.groups,
                )
            )
        }
    }
}
