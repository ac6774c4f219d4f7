/*
 * Builds one unit's movement history for the back office, keyed by the `email` and `barcode` query
 * parameters. It gathers signed quantity events from the unit's creation record, production
 * material use, sales, sales returns and purchase returns. The events are sorted by date, and the
 * first "+BELI" row is rescaled so that the movements add up to the unit's current stock. Each
 * event then becomes one report row that carries a running balance.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * The class is itself a suspend function on `RoutingContext`, so the routing code can install an
 * instance directly as a route handler.
 */
internal class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    /**
     * Incoming events carry a positive `qty` and a `tipe` starting with "+"; outgoing ones are
     * negative. Later sums classify events only by that "+" prefix.
     */
    private data class TrxEvent(val tanggal: String, val tipe: String, val noRef: String, val qty: Double, val nilai: Double)

    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val p = call.request.queryParameters
        /**
         * A missing parameter becomes an empty string, so the blank checks below treat absent and
         * whitespace-only values the same.
         */
        val email = p["email"]?.trim().orEmpty()
        val barcode = p["barcode"]?.trim().orEmpty()
        if (email.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            return call.respond(gagal("email wajib diisi"))
        }
        /**
         * A missing barcode is not an error: the response is a success holding a single info row.
         */
        if (barcode.isBlank()) {
            return call.respond(BoRepData(
                true,
                "",
                "RIWAYAT UNIT",
                "",
                listOf("Info"),
                rows = listOf(listOf("Pilih unit (scan/ketik barcode) terlebih dahulu")),
            ))
        }
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            call.response.status(HttpStatusCode.NotFound)
            return call.respond(gagal("Database toko tidak ditemukan"))
        }

        /**
         * The match is exact against the trimmed barcode, and the first live unit found wins.
         */
        val unit = unitHidup(tenantDb).firstOrNull { it.barcode == barcode }
        if (unit == null) {
            return call.respond(BoRepData(
                true,
                "",
                "RIWAYAT UNIT",
                "Barcode: $barcode",
                listOf("Info"),
                rows = listOf(listOf("Unit dengan barcode $barcode tidak ditemukan")),
            ))
        }

        /**
         * `b` may be null, so the subtitle falls back to the raw `kodeBarang`.
         */
        val b = barangMapHidup(tenantDb)[unit.kodeBarang]
        val subtitle = buildString {
            append("Barcode: ${unit.barcode ?: unit.id}")
            append(" | Nama Unit: ${unit.nama ?: "-"}")
            append(" | Barang: ${b?.nama ?: unit.kodeBarang}")
            append(" | Kode Produksi: ${unit.kodeProduksi ?: "-"}")
            append(" | No DO: ${unit.noDo ?: "-"}")
            append(" | Supplier: ${unit.namaSupplier ?: unit.supplierKode ?: "-"}")
            append(" | Status: ${unit.status}")
            append(" | Lokasi: ${unit.lokasi ?: "-"}")
        }

        val events = mutableListOf<TrxEvent>()

        /* Pembelian unit (masuk), bila tanggal dibuat tercatat */
        val createdUnit = unit.created
        /**
         * The purchase event starts with the whole current stock as its quantity; the adjustment
         * after sorting may replace it.
         */
        if (!createdUnit.isNullOrBlank()) {
            events.add(
                TrxEvent(
                    createdUnit,
                    "+BELI",
                    unit.noDo?.let { "DO: $it" } ?: "UNIT",
                    unit.stok,
                    unit.stok * unit.hpp,
                )
            )
        }

        /* Pemakaian komponen pada titipan produksi (TITIP SPK) */
        val spkMap = tenantDb.productionOrderDao().selectAllList()
            .filter { it.isDeleted == 0 }
            .associateBy { it.noSpk }
        val rekananMap = tenantDb.rekananDao().selectAllList().associate { it.id to it.nama }
        for (m in tenantDb.productionMaterialUseDao().selectAllList()
            .filter { it.isDeleted == 0 && it.unitId == unit.id }
        ) {
            val spk = spkMap[m.noSpk]
            val rekanan = spk?.rekananId?.let { rekananMap[it] ?: it }
            events.add(
                TrxEvent(
                    m.tanggal ?: spk?.tanggal ?: "",
                    "TITIP SPK",
                    "${m.noSpk}${rekanan?.let { " ($it)" } ?: ""}",
                    -(m.qtyDikirim.takeIf { it > 0.0 } ?: m.qty),
                    0.0,
                )
            )
        }

        /* Penjualan (keluar) */
        val jualHeadHidup = tenantDb.jualDao().selectAllHeadList().filter { it.isDeleted == 0 }
        /**
         * Only details whose head is also undeleted are counted, even when the detail itself is
         * not flagged as deleted.
         */
        val jualNoTrxHidup = jualHeadHidup.map { it.noTrx }.toSet()
        for (jd in tenantDb.jualDao().selectAllDetails()
            .filter { it.isDeleted == 0 && jualNoTrxHidup.contains(it.noTrx) }
            .filter { it.unitId == unit.id || it.varianId == unit.id }
        ) {
            events.add(TrxEvent(jd.tanggal ?: "", "-JUAL", jd.noTrx, -(jd.qty ?: 0.0), jd.subTotal ?: 0.0))
        }

        /* Retur Jual (masuk) */
        for (rjh in tenantDb.returJualDao().selectAllDetails()
            .filter { it.isDeleted == 0 && (it.unitId == unit.id || it.varianId == unit.id) }
        ) {
            events.add(TrxEvent(rjh.tanggal ?: "", "+RETUR JUAL", rjh.noTrx, rjh.qty ?: 0.0, 0.0))
        }

        /* Retur Beli (keluar) */
        for (rbh in tenantDb.returBeliDao().selectAllDetails()
            .filter { it.isDeleted == 0 && (it.unitId == unit.id || it.varianId == unit.id) }
        ) {
            events.add(TrxEvent(rbh.tanggal ?: "", "-RETUR BELI", rbh.noTrx, -(rbh.qty ?: 0.0), 0.0))
        }

        /**
         * Dates are compared as strings, so an empty date sorts first. The sort is stable, so
         * events on the same date keep their insertion order.
         */
        events.sortBy { it.tanggal }

        /* Baris +BELI pertama disesuaikan: qty masuk = stok sekarang dikurangi masuk lain dan semua mutasi lainnya,
           bila hasilnya positif. */
        val idxBeli = events.indexOfFirst { it.tipe.startsWith("+BELI") }
        /**
         * Example: stock 10, a sale of -3 and a sales return of +1 give 10 - 1 - (-3) = 12. The
         * BELI row becomes 12, and its value becomes 12 × hpp.
         */
        if (idxBeli >= 0) {
            val inLain = events.filterIndexed { i, e -> i != idxBeli && e.tipe.startsWith("+") }.sumOf { it.qty }
            val outSemua = events.filter { !it.tipe.startsWith("+") }.sumOf { it.qty }
            val panjangMasuk = unit.stok - inLain - outSemua
            if (panjangMasuk > 0.0) {
                events[idxBeli] = events[idxBeli].copy(qty = panjangMasuk, nilai = panjangMasuk * unit.hpp)
            }
        }

        /* Saldo awal = stok unit dikurangi total masuk ("+") dan total keluar (selain "+") */
        val totalIn = events.filter { it.tipe.startsWith("+") }.sumOf { it.qty }
        val totalOut = events.filter { !it.tipe.startsWith("+") }.sumOf { it.qty }

        /**
         * After a positive adjustment this opening balance is always zero. In the example the
         * balance runs 0, 12, 9, 10 when BELI comes first and ends at the current stock.
         */
        var running = unit.stok - totalIn - totalOut
        val rows = mutableListOf<List<String>>()
        events.forEach { e ->
            running += e.qty
            // Only the first 16 characters of the date are shown.
            rows.add(listOf(e.tanggal.take(16), e.tipe, e.noRef, fmtRep(e.qty), fmtRep(e.nilai), fmtRep(running)))
        }

        call.respond(BoRepData(
            true,
            "",
            "RIWAYAT UNIT",
            subtitle,
            listOf("Tanggal", "Tipe", "No Ref", "Qty (m)", "Nilai", "Saldo (m)"),
            rows = rows
        ))
    }
}
