/*
 * Serves the back-office stock report endpoints under /api/bo/laporan and builds the stock
 * movement report rows. installBoLaporanStokRoutes registers five GET handlers, each built with
 * the same registryService. mutasiRows sums each item's movements over a period from purchases,
 * sales, returns, transfers, opname, production and pecah stock. It then rewinds current stock by
 * the movements after the period to get the period-end stock, and derives the opening balance from
 * that. It returns a BoRepData with jenis group header rows and either eight or seventeen columns,
 * depending on detail.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import java.time.LocalDate
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService

fun Route.installBoLaporanStokRoutes(registryService: RegistryService) {
    // Every route below shares this prefix, and each handler object receives the same
    // registryService instance.
    route("/api/bo/laporan") {
        get("/opname", BoLaporanStokRoutesInstallBoLaporanStokRoutesClosure1x1(registryService))
        get("/perhitungan-stok", BoLaporanStokRoutesInstallBoLaporanStokRoutesClosure1x2(registryService))
        get("/tidak-bergerak", BoLaporanStokRoutesInstallBoLaporanStokRoutesClosure1x3(registryService))
        get("/mutasi-stok", BoLaporanStokRoutesInstallBoLaporanStokRoutesClosure1x4(registryService))
        get("/mutasi-stok-detail", BoLaporanStokRoutesInstallBoLaporanStokRoutesClosure1x5(registryService))
    }
}

// ============================================================
// Helpers
// ============================================================
private fun tambah(net: MutableMap<String, Double>, kode: String?, delta: Double) {
    // Null or blank codes are dropped so they never pile up under an empty key, and a missing key
    // starts from 0.0. Example: with "A"=2.0, adding -3.0 leaves "A"=-1.0.
    if (!kode.isNullOrBlank()) net[kode] = (net[kode] ?: 0.0) + delta
}

// ============================================================
// mutasiRows — shared query logic untuk Normal dan Detail
// ============================================================
internal suspend fun mutasiRows(
    db: KeikoDatabase,
    dari: String,
    sampai: String,
    detail: Boolean,
    hanyaAdaMutasi: Boolean,
    barangFilter: String,
    lokasiFilter: String?
): BoRepData {
    // A date-only end value of length 10 or less gets " 23:59:59" appended so the whole last day
    // is included. Longer values are passed through unchanged.
    val sampaiLengkap = if (sampai.length <= 10) "$sampai 23:59:59" else sampai
    // Purchase details are filtered by location in memory, then summed per kodeBarang. A null code
    // groups under "" and a null qty counts as 0.0.
    val beliAgg   = db.beliDao().selectDetailsByTanggalRange(dari, sampaiLengkap)
        .filter { lokasiFilter == null || it.lokasi == lokasiFilter }
        .groupBy { it.kodeBarang ?: "" }
        .mapValues { (_, v) -> v.sumOf { it.qty ?: 0.0 } }
    // Sales use the same in-memory location filter and per-item sum as purchases.
    val jualAgg   = db.jualDao().selectDetailsByTanggalRange(dari, sampaiLengkap)
        .filter { lokasiFilter == null || it.lokasi == lokasiFilter }
        .groupBy { it.kodeBarang ?: "" }
        .mapValues { (_, v) -> v.sumOf { it.qty ?: 0.0 } }
    // The remaining sums come pre-aggregated from their DAOs, with the location filter passed in.
    // associate keeps the last entry if a code repeats.
    val rjAgg     = db.returJualDao().sumQtyByBarangAndPeriode(dari, sampaiLengkap, lokasiFilter).associate { it.kodeBarang to it.totalQty }
    val rbAgg     = db.returBeliDao().sumQtyByBarangAndPeriode(dari, sampaiLengkap, lokasiFilter).associate { it.kodeBarang to it.totalQty }
    val tinAgg    = db.transferStockDao().sumMasukByBarangAndPeriode(dari, sampaiLengkap, lokasiFilter).associate { it.kodeBarang to it.totalQty }
    val toutAgg   = db.transferStockDao().sumKeluarByBarangAndPeriode(dari, sampaiLengkap, lokasiFilter).associate { it.kodeBarang to it.totalQty }
    val opnAgg    = db.stockOpnameDao().sumSelisihByBarangAndPeriode(dari, sampaiLengkap, lokasiFilter).associate { it.kodeBarang to it.totalQty }
    val prodBhAgg = db.productionMaterialUseDao().sumQtyByBarangAndPeriode(dari, sampaiLengkap, lokasiFilter).associate { it.kodeBarang to it.totalQty }
    val prodHsAgg = db.productionResultDao().sumQtyByBarangAndPeriode(dari, sampaiLengkap, lokasiFilter).associate { it.kodeBarang to it.totalQty }
    val pinAgg    = db.pecahStockDao().sumMasukByBarangAndPeriode(dari, sampaiLengkap, lokasiFilter).associate { it.kodeBarang to it.totalQty }
    val poutAgg   = db.pecahStockDao().sumKeluarByBarangAndPeriode(dari, sampaiLengkap, lokasiFilter).associate { it.kodeBarang to it.totalQty }

    // Net pergerakan setelah periode — untuk rewind stock saat ini → stock akhir periode
    val dariSetelah: String? = try {
        // Only the first 10 characters are parsed. If parsing fails, dariSetelah is null, no
        // rewind happens, and the period-end stock equals the item's current stok.
        LocalDate.parse(sampai.take(10)).plusDays(1).toString()
    } catch (e: Exception) { null }
    val netSetelah = mutableMapOf<String, Double>()
    if (dariSetelah != null) {
        // This far-future upper bound makes the queries below cover every movement after the
        // period.
        val sl = "2999-12-31 23:59:59"
        // Incoming movements (beli, retur jual, transfer masuk, hasil produksi, pecah masuk) add
        // to the net, and outgoing ones subtract. The opname selisih is added with its own sign.
        db.beliDao().selectDetailsByTanggalRange(dariSetelah, sl).filter { lokasiFilter == null || it.lokasi == lokasiFilter }.forEach { tambah(netSetelah, it.kodeBarang, it.qty ?: 0.0) }
        db.jualDao().selectDetailsByTanggalRange(dariSetelah, sl).filter { lokasiFilter == null || it.lokasi == lokasiFilter }.forEach { tambah(netSetelah, it.kodeBarang, -(it.qty ?: 0.0)) }
        db.returJualDao().sumQtyByBarangAndPeriode(dariSetelah, sl, lokasiFilter).forEach { tambah(netSetelah, it.kodeBarang, it.totalQty) }
        db.returBeliDao().sumQtyByBarangAndPeriode(dariSetelah, sl, lokasiFilter).forEach { tambah(netSetelah, it.kodeBarang, -it.totalQty) }
        db.transferStockDao().sumMasukByBarangAndPeriode(dariSetelah, sl, lokasiFilter).forEach { tambah(netSetelah, it.kodeBarang, it.totalQty) }
        db.transferStockDao().sumKeluarByBarangAndPeriode(dariSetelah, sl, lokasiFilter).forEach { tambah(netSetelah, it.kodeBarang, -it.totalQty) }
        db.stockOpnameDao().sumSelisihByBarangAndPeriode(dariSetelah, sl, lokasiFilter).forEach { tambah(netSetelah, it.kodeBarang, it.totalQty) }
        db.productionMaterialUseDao().sumQtyByBarangAndPeriode(dariSetelah, sl, lokasiFilter).forEach { tambah(netSetelah, it.kodeBarang, -it.totalQty) }
        db.productionResultDao().sumQtyByBarangAndPeriode(dariSetelah, sl, lokasiFilter).forEach { tambah(netSetelah, it.kodeBarang, it.totalQty) }
        db.pecahStockDao().sumMasukByBarangAndPeriode(dariSetelah, sl, lokasiFilter).forEach { tambah(netSetelah, it.kodeBarang, it.totalQty) }
        db.pecahStockDao().sumKeluarByBarangAndPeriode(dariSetelah, sl, lokasiFilter).forEach { tambah(netSetelah, it.kodeBarang, -it.totalQty) }
    }

    // For each kodeBarang, non-deleted variants are joined by ", ". Each variant reads "nilai1 /
    // nilai2", or just nilai1 when nilai2 is null.
    val semuaVarianRep  = db.barangVarianDao().selectAll().filter { it.isDeleted == 0 }
    val mapVarianRep    = semuaVarianRep.groupBy { it.kodeBarang }
        .mapValues { (_, v) -> v.joinToString(", ") { "${it.nilai1 ?: ""}${it.nilai2?.let { n -> " / $n" } ?: ""}" } }

    // Only non-deleted items are kept. A null status counts as active, and status 0 is excluded. A
    // blank barangFilter keeps every code.
    val items      = db.barangDao().selectAllVBarang()
        .filter { it.isDeleted == 0 && (it.status ?: 1) != 0 }
        .filter { barangFilter.isBlank() || it.kode == barangFilter }
        .filter { lokasiFilter == null || (it.lokasi == lokasiFilter) }
    // The header count sets the width of the group header rows and must match the columnWidths
    // list chosen at the end.
    val headers = if (detail) {
        listOf("Kode", "Nama", "Varian", "Satuan", "Awal", "Pembelian", "Penjualan", "Retur Jual", "Retur Beli", "Opname", "Transfer Masuk", "Transfer Keluar", "Bahan Produksi", "Hasil Produksi", "Pecah Masuk", "Pecah Keluar", "Stock Akhir")
    } else {
        listOf("Kode", "Nama", "Varian", "Satuan", "Awal", "Masuk", "Keluar", "Stock Akhir")
    }
    // Load nama jenis untuk label grouping
    val mapNamaJenis = db.jenisDao().selectAllList().associate { it.kode to (it.nama ?: it.kode) }

    val rows = mutableListOf<List<String>>()
    var lastJenis: String? = null
    // Sorting is by type rank, then jenis, then nama. A group header is emitted only when jenis
    // changes between consecutive kept items, so the header logic depends on this order.
    for (b in items
        .sortedWith(compareBy(
            { peringkatTipeProduk(it.tipeProduk ?: "PERSEDIAAN") },
            { it.jenis ?: "" },
            { it.nama ?: "" }
        ))) {
        val pembelian    = beliAgg[b.kode] ?: 0.0
        val penjualan    = jualAgg[b.kode] ?: 0.0
        val returJual    = rjAgg[b.kode] ?: 0.0
        val returBeli    = rbAgg[b.kode] ?: 0.0
        val tfMasuk      = tinAgg[b.kode] ?: 0.0
        val tfKeluar     = toutAgg[b.kode] ?: 0.0
        val opname       = opnAgg[b.kode] ?: 0.0
        val bhnProd      = prodBhAgg[b.kode] ?: 0.0
        val hslProd      = prodHsAgg[b.kode] ?: 0.0
        val pecahMasuk   = pinAgg[b.kode] ?: 0.0
        val pecahKeluar  = poutAgg[b.kode] ?: 0.0
        // Opname is kept out of both totals and is applied separately in the opening balance.
        val totalMasuk   = pembelian + returJual + tfMasuk + hslProd + pecahMasuk
        val totalKeluar  = penjualan + returBeli + tfKeluar + bhnProd + pecahKeluar
        // Hitung stock akhir periode: rewind stock saat ini balik ke akhir periode
        val qStockAkhir  = (b.stok ?: 0.0) - (netSetelah[b.kode] ?: 0.0)
        // Example: stok 50 with +5 net after the period gives akhir 45. With masuk 20, keluar 8
        // and opname -2, awal = 45 - 20 + 8 + 2 = 35.
        val qAwal        = qStockAkhir - totalMasuk + totalKeluar - opname

        // This check runs before the group header step, so a jenis header appears only when at
        // least one kept item starts that group.
        val adaMutasi = pembelian != 0.0 || penjualan != 0.0 || returJual != 0.0 ||
            returBeli != 0.0 || tfMasuk != 0.0 || tfKeluar != 0.0 || opname != 0.0 ||
            bhnProd != 0.0 || hslProd != 0.0 || pecahMasuk != 0.0 || pecahKeluar != 0.0
        if (hanyaAdaMutasi && !adaMutasi) continue

        val rep    = b.kode

        // Emit group header row saat jenis berganti
        val jenisRep = b.jenis ?: ""
        // A blank jenis still updates lastJenis, which ends the previous group without emitting a
        // header of its own.
        if (jenisRep != lastJenis) {
            lastJenis = jenisRep
            if (jenisRep.isNotBlank()) {
                val judulGrup = judulJenisRep(jenisRep, mapNamaJenis)
                // The group title sits in the first column, and every other cell is an empty
                // string, so the row is as wide as headers.
                rows.add(List(headers.size) { i -> if (i == 0) judulGrup else "" })
            }
        }

        val nama   = b.nama ?: ""
        val satuan = b.satuan ?: ""
        val varianRep = mapVarianRep[rep] ?: ""
        // The value order in each branch follows its headers list. In detail, opname comes before
        // the transfer columns even though it is computed after them.
        rows.add(
            if (detail) listOf(rep, nama, varianRep, satuan, fmtRep(qAwal), fmtRep(pembelian), fmtRep(penjualan), fmtRep(returJual), fmtRep(returBeli), fmtRep(opname), fmtRep(tfMasuk), fmtRep(tfKeluar), fmtRep(bhnProd), fmtRep(hslProd), fmtRep(pecahMasuk), fmtRep(pecahKeluar), fmtRep(qStockAkhir))
            else         listOf(rep, nama, varianRep, satuan, fmtRep(qAwal), fmtRep(totalMasuk), fmtRep(totalKeluar), fmtRep(qStockAkhir))
        )
    }

    // The subtitle below shows the raw dari and sampai values, not the end value extended with a
    // time.
    val namaLaporan_ = if (detail) "LAPORAN MUTASI STOCK DETAIL" else "LAPORAN MUTASI STOCK"
    // There are 17 widths for detail and 8 otherwise, matching the header counts above.
    return BoRepData(success = true, message = "", title = namaLaporan_, subtitle = "Periode: $dari s/d $sampai", headers = headers,
        columnWidths = if (detail) listOf("7%","19%","6%","4%","4%","4%","4%","4%","4%","4%","4%","4%","4%","4%","4%","4%","16%") else listOf("10%","28%","12%","8%","10%","10%","10%","12%"),
        rows = rows)
}
