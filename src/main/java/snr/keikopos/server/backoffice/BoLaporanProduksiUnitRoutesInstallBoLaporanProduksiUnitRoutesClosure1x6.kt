/*
 * Builds a per-unit stock movement report for one tenant and sends it as a response. It reads the
 * query parameters and finds the tenant database through RegistryService. It then loads the live
 * units and item names, and fetches purchase, sale, sales-return and purchase-return details for
 * the period once per type. Each unit becomes one row of formatted figures. The rows are grouped
 * by production code and name through kelompokkan and returned as BoRepData. Missing required
 * parameters give 400, and an unknown tenant gives 404.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Mutasi stock per unit.
 *
 * Menampilkan unit hidup per barang, digabung dengan
 * transaksi (Beli/Jual/ReturJual/ReturBeli) untuk periode tertentu.
 */
internal class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    /**
     * Every early exit sets the status, responds and then returns, so the handler never sends a
     * second response.
     */
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
            val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
            val kodeBarang = call.request.queryParameters["barang"]?.trim().orEmpty()
            val unitId = call.request.queryParameters["unit"]?.trim().orEmpty()
            // barang and unit are optional filters; only email, dari and sampai are required.
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email, dari, dan sampai wajib diisi")); return
            }
            val tenantDb = registryService.getTenantDb(email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagal("Database toko tidak ditemukan")); return
            }

            // Tanggal tanpa jam dilengkapi sampai akhir hari
            val sampaiLengkap = if (sampai.length <= 10) "$sampai 23:59:59" else sampai
            // A blank filter keeps every unit. For example, barang set to A with unit blank keeps
            // every unit of item A.
            val unitsAll = unitHidup(tenantDb).let { lst ->
                lst.filter { kodeBarang.isBlank() || it.kodeBarang == kodeBarang }
                    .filter { unitId.isBlank() || it.id == unitId }
            }
            val barangMap = barangMapHidup(tenantDb)

            // Ambil transaksi per barang untuk periode
            val unitsByBarang = unitsAll.groupBy { it.kodeBarang }
            // Details are fetched once for the whole period and grouped by item code, so each unit
            // only scans its own item's lines. Details with a null code all fall under one shared
            // key.
            val beliPerBarang = tenantDb.beliDao().selectDetailsByTanggalRange(dari, sampaiLengkap)
                .groupBy { it.kodeBarang.orEmpty() }
            val jualPerBarang = tenantDb.jualDao().selectDetailsByTanggalRange(dari, sampaiLengkap)
                .groupBy { it.kodeBarang.orEmpty() }
            val returJualPerBarang = tenantDb.returJualDao().selectDetailsByTanggalRange(dari, sampaiLengkap)
                .groupBy { it.kodeBarang.orEmpty() }
            val returBeliPerBarang = tenantDb.returBeliDao().selectDetailsByTanggalRange(dari, sampaiLengkap)
                .groupBy { it.kodeBarang.orEmpty() }

            val rows = mutableListOf<List<String>>()
            for ((kode, lst) in unitsByBarang) {
                val b = barangMap[kode]
                val beliDet = beliPerBarang[kode].orEmpty()
                val jualDet = jualPerBarang[kode].orEmpty()
                val roDet = returJualPerBarang[kode].orEmpty()
                val rbDet = returBeliPerBarang[kode].orEmpty()
                for (u in lst) {
                    val uCreated = u.created.orEmpty()
                    // The Beli figure comes from the unit itself, not from purchase details. The
                    // unit's current stok counts as incoming only when its creation timestamp
                    // falls inside the period. The comparison is plain text, so both sides need
                    // the same ordered layout. A unit with stok 3.0 created inside the range gives
                    // 3.0; one created after sampaiLengkap gives 0.0.
                    val tambahan = if (uCreated.isNotBlank() && uCreated >= dari && uCreated <= sampaiLengkap) u.stok else 0.0
                    val beli = tambahan
                    // A detail line belongs to the unit when either unitId or varianId equals its
                    // id. A null qty counts as zero.
                    val jual = jualDet.filter { it.unitId == u.id || it.varianId == u.id }.sumOf { it.qty ?: 0.0 }
                    val retJ = roDet.filter { it.unitId == u.id || it.varianId == u.id }.sumOf { it.qty ?: 0.0 }
                    val retB = rbDet.filter { it.unitId == u.id || it.varianId == u.id }.sumOf { it.qty ?: 0.0 }
                    // For example, beli 3, retJ 1, jual 2 and retB 1 give masuk 4 and keluar 3.
                    val masuk = beli + retJ
                    val keluar = jual + retB
                    // Values must stay in the same order as the headers list, because kelompokkan
                    // matches them by position.
                    rows.add(
                        listOf(
                            u.kodeProduksi.orEmpty(),
                            b?.nama.orEmpty(),
                            u.barcode.orEmpty(),
                            fmtRep(u.stok),
                            u.status,
                            fmtRep(beli),
                            fmtRep(jual),
                            fmtRep(retJ),
                            fmtRep(retB),
                            fmtRep(masuk),
                            fmtRep(keluar)
                        )
                    )
                }
            }
            val headers = listOf("Kode Produksi", "Nama", "Barcode", "Stok", "Status",
                "Beli", "Jual", "Retur Jual", "Retur Beli", "Masuk", "Keluar")
            // Rows are grouped on the Kode Produksi and Nama columns. The response carries the
            // regrouped headers, rows and groups rather than the originals.
            val k = kelompokkan(headers, rows, listOf("Kode Produksi", "Nama"))
            // The subtitle shows sampai as given, not the end-of-day value used in the queries.
            call.respond(
                BoRepData(
                    true,
                    "",
                    title = "MUTASI STOCK PER UNIT",
                    subtitle = "Periode: $dari s/d $sampai",
                    headers = k.headers,
                    rows = k.rows,
                    groups = k.groups
                )
            )
        }
    }
}
