package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.server.RegistryService

/**
 * Laporan Stock Unit — daftar unit + status (TERSEDIA / WIP / TERJUAL / HABIS).
 * Kolom Note: TERSEDIA → supplier (NamaSupplier snapshot atau kode rekanan) · WIP → rekanan/supplier WIP
 * (dari SPK / rekanan_wip) · TERJUAL → customer penjualan, HABIS mengikuti pola terjual.
 * Kolom No.Trx: TERSEDIA → No Trx pembelian (beli_head dari No. DO) · WIP → no. SPK produksi ·
 * selain itu → no. transaksi penjualan. Digrup per kode_barang.
 */
@Suppress("DEPRECATION")
internal class BoLaporanStokUnitRoutesInstallBoLaporanStokUnitRoutesClosure1x3(
    private val registryService: RegistryService,
    private val neverHoistCols: Set<String>
) : suspend (RoutingContext) -> Unit {

    /**
     * Handles one report request: validate the query, resolve the tenant database, filter units in
     * memory, build one row per unit, hoist constant columns, then respond either grouped by item
     * or as a flat table.
     */
    override suspend operator fun invoke(context: RoutingContext) {
        val call = context.call
        // A missing parameter becomes an empty string, so later checks only need to test for
        // blank.
        val email  = call.request.queryParameters["email"]?.trim() ?: ""
        val barang = call.request.queryParameters["barang"]?.trim() ?: ""
        val status = call.request.queryParameters["status"]?.trim() ?: ""
        if (email.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, gagal("email wajib diisi"))
            return
        }
        // A null result means no tenant is known for this email, so the request ends with 404
        // before any query runs.
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan"))
            return
        }
        // The status list is comma-separated and case-insensitive, with blank entries dropped; for
        // example " tersedia, ,wip" becomes [TERSEDIA, WIP]. An empty list applies no status
        // filter.
        val statuses: List<String> = status.split(",").map { it.trim().uppercase() }.filter { it.isNotBlank() }

        val headers = listOf("Kode Barang", "Nama Barang", "No. DO", "Lokasi", "Barcode", "Nama Unit", "Stok", "Nilai HPP", "Status", "NoTrx", "Note")
        var units = tenantDb.barangUnitDao().selectAllList()
        if (statuses.isNotEmpty()) units = units.filter { it.status in statuses }
        // Item filtering is an exact match on kodeBarang, applied after the status filter.
        if (barang.isNotBlank()) units = units.filter { it.kodeBarang == barang }
        if (units.isEmpty()) {
            // Even with no units, the response keeps the headers and the status subtitle.
            call.respond(BoRepData(true, "", "LAPORAN STOCK UNIT", "Status: ${labelFilterStatus(statuses)}", headers, rows = emptyList()))
            return
        }

        // Deleted items are left out of the map, so a unit whose item is deleted gets an empty
        // Nama Barang.
        val namaFor     = tenantDb.barangDao().selectAllVBarang().filter { it.isDeleted == 0 }.associateBy { it.kode }
        // Several purchase heads can share one No. DO; the one with the greatest tanggal string is
        // kept. A null tanggal compares as "", so it only wins when no other head has a date.
        val beliByNoDo  = tenantDb.beliDao().selectAllHeadList()
            .filter { !it.noDo.isNullOrBlank() }
            .groupBy { it.noDo!! }
            .mapValues { (_, l) -> l.maxByOrNull { it.tanggal ?: "" } }
        val jualHeadByNoTrx = tenantDb.jualDao().selectAllHeadList().associateBy { it.noTrx }
        val jualForUnit = run {
            // Sales details are loaded only when a TERJUAL or HABIS unit is present. The very wide
            // date range fetches every detail, which is then narrowed to those units.
            val ids = units.filter { it.status in listOf("TERJUAL", "HABIS") }.map { it.id }.toSet()
            if (ids.isEmpty()) emptyMap<String, List<JualDetailEntity>>()
            else tenantDb.jualDao().selectDetailsByTanggalRange("0000-01-01", "2999-12-31")
                .filter { it.unitId in ids }
                .groupBy { it.unitId!! }
        }
        val materialForUnit = run {
            // Material usage is loaded only for WIP units and is keyed by unitId.
            val ids = units.filter { it.status == "WIP" }.map { it.id }.toSet()
            if (ids.isEmpty()) emptyMap<String, List<ProductionMaterialUseEntity>>()
            else tenantDb.productionMaterialUseDao().selectAllList()
                .filter { it.unitId in ids }
                .groupBy { it.unitId!! }
        }
        val spkByNo  = tenantDb.productionOrderDao().selectAllList().associateBy { it.noSpk }
        val rekanan  = tenantDb.rekananDao().selectAllList().associateBy { it.id }

        // The sort puts equal kodeBarang values next to each other, which the grouping loop below
        // depends on.
        val rows = units.sortedWith(compareBy({ it.kodeBarang }, { it.noDo ?: "" }, { it.lokasi ?: "" }, { it.barcode ?: "" })).map { u ->
            val beliH = u.noDo?.let { beliByNoDo[it] }
            val (noTrx, note) = when (u.status) {
                "TERSEDIA" -> {
                    val noTrx = beliH?.noTrx ?: "-"
                    // Fallback order: the unit's supplier-name snapshot, then the purchase head's
                    // supplier name, then the supplier code.
                    val note  = u.namaSupplier
                        ?: beliH?.namaSupplier
                        ?: u.supplierKode
                        ?: "-"
                    noTrx to note
                }
                "WIP" -> {
                    val ms       = materialForUnit[u.id] ?: emptyList()
                    // Duplicate SPK numbers are merged; for example, two material rows on SPK-1
                    // give "SPK-1".
                    val noSpkWip = ms.map { it.noSpk }.distinct().joinToString(", ").ifBlank { "-" }
                    val rekWs = ms.mapNotNull { m -> spkByNo[m.noSpk]?.rekananId?.let { rekanan[it]?.nama } }.distinct()
                    // Rekanan names found through each SPK's rekananId take precedence; the unit's
                    // own rekananWip is used only when none resolve.
                    val noteWip = rekWs.joinToString(", ").ifBlank { u.rekananWip?.takeIf { it.isNotBlank() } ?: "-" }
                    noSpkWip to noteWip
                }
                else -> {
                    val jdList = (jualForUnit[u.id] ?: emptyList()).sortedWith(BoLaporanStokUnitRoutesInstallBoLaporanStokUnitRoutesInvokeSuspendLambdaInlinedSortedByDescendingClosure1x3x25x1())
                    val noTrx  = jdList.map { it.noTrx }.distinct().joinToString(", ").ifBlank { "-" }
                    // Customer names come from the sales heads of the unit's sales details;
                    // details without a known head are skipped.
                    val custs  = jdList.mapNotNull { jh -> jualHeadByNoTrx[jh.noTrx]?.namaCustomer }.distinct()
                    noTrx to custs.joinToString(", ").ifBlank { "-" }
                }
            }
            // The row values must stay in the same order as the headers list.
            listOf(
                u.kodeBarang,
                namaFor[u.kodeBarang]?.nama ?: "",
                u.noDo ?: "-",
                u.lokasi ?: "-",
                u.barcode ?: u.nama ?: u.id,
                u.nama ?: "-",
                fmtRep(u.stok),
                fmtRep(u.stok * u.hpp),
                u.status,
                noTrx,
                note
            )
        }
        // The returned headers and rows are used from here on, and the third part is appended to
        // the subtitle.
        val (hH, hR, hS) = hoistConstantColumnsRep(neverHoistCols, headers, rows)
        val subtitle = (listOf("Status: ${labelFilterStatus(statuses)}").filter { it.isNotBlank() } + hS).joinToString(" | ")
        val groupLabels = listOf("Kode Barang", "Nama Barang")
        // If Kode Barang was hoisted away, grouping falls back to Nama Barang. If both were
        // hoisted, the report is flat.
        val groupIdx = groupLabels.firstNotNullOfOrNull { label -> hH.indexOf(label).takeIf { it >= 0 } }
        if (groupIdx != null) {
            // consecutive group columns starting at the first group label found
            val taken = hH.drop(groupIdx).takeWhile { it in groupLabels }
            val width = taken.size
            // For example, when Kode Barang and Nama Barang sit at indexes 0 and 1, width is 2 and
            // gCols is {0, 1}.
            val gCols = (groupIdx until groupIdx + width).toSet()
            val dH = hH.filterIndexed { i, _ -> i !in gCols }
            val groups = mutableListOf<BoRepGroup>()
            var i = 0
            while (i < hR.size) {
                val key = hR[i][groupIdx]
                val head = hR[i].subList(groupIdx, groupIdx + width)
                val details = mutableListOf<List<String>>()
                // Rows are grouped while the first group column keeps the same value, so only
                // adjacent rows can join a group.
                while (i < hR.size && hR[i][groupIdx] == key) {
                    details.add(hR[i].filterIndexed { idx, _ -> idx !in gCols })
                    i++
                }
                // Each group repeats its first row's group columns as the head and gets a subtotal
                // over its detail rows only.
                groups.add(BoRepGroup(taken, head, dH, details, subtotalRow = buildAlignedSummaryRep(dH, details, "Sub Total")))
            }
            call.respond(BoRepData(
                true, "", "LAPORAN STOCK UNIT", subtitle,
                groups = groups,
                footers = buildAlignedSummaryRep(dH, groups.flatMap { it.detailRows }, "TOTAL")
            ))
        } else {
            call.respond(BoRepData(true, "", "LAPORAN STOCK UNIT", subtitle, hH, rows = hR, footers = buildAlignedSummaryRep(hH, hR, "TOTAL")))
        }
    }

    /**
     * Only TERSEDIA and WIP get friendly labels; any other status, such as TERJUAL, is shown
     * exactly as it was given.
     */
    private fun labelFilterStatus(statuses: List<String>): String =
        if (statuses.isEmpty()) "Semua status"
        else statuses.joinToString(", ") { s ->
            when (s) {
                "TERSEDIA" -> "Tersedia"
                "WIP" -> "WIP (di rekanan)"
                else -> s
            }
        }
}
