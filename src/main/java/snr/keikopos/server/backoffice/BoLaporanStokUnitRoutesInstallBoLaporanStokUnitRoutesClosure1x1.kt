/*
 * Builds a stock card for one item. gerakStokBarang collects every movement in a date range as
 * masuk/keluar rows, and the route calls it twice: once for the report period and once from the
 * day after sampai up to a far-future bound. The opening balance is worked backwards from current
 * stock. Current stock minus the movement after the period gives the closing balance, and the
 * closing balance minus the period's net gives the opening balance. The period rows are then
 * sorted and walked in order to build a running balance, framed by a SALDO AWAL row and a TOTAL
 * row.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.QtyBarangRow
import snr.keikopos.server.RegistryService

/**
 * Gerak stok satu barang pada rentang [dari]..[sampai]: baris per nota untuk pembelian, penjualan
 * dan retur; transfer, opname, produksi dan pecah stok sebagai satu baris rekap per jenis,
 * bertanggal [sampai].
 */
private suspend fun gerakStokBarang(db: KeikoDatabase, kode: String, dari: String, sampai: String, lokasi: String?): List<StockCardRowRep> {
    val rows = mutableListOf<StockCardRowRep>()
    // Supplier names are keyed by noTrx for the purchase-line lookup; a note missing from the map
    // gives an empty lawan.
    val supplier = db.beliDao().selectHeadsByPeriod(dari, sampai).associate { it.noTrx to (it.namaSupplier ?: it.supplier ?: "") }
    db.beliDao().selectDetailsByTanggalRange(dari, sampai)
        .filter { it.kodeBarang == kode && it.isDeleted == 0 && (lokasi == null || it.lokasi == lokasi) }
        .forEach { rows += StockCardRowRep(it.tanggal ?: "", it.noTrx, "PEMBELIAN", it.qty ?: 0.0, 0.0, lawan = supplier[it.noTrx].orEmpty()) }
    val customer = db.jualDao().selectHeadsByPeriod(dari, sampai).associate { it.noTrx to (it.namaCustomer ?: it.customer ?: "") }
    db.jualDao().selectDetailsByBarangAndPeriode(kode, dari, sampai, lokasi)
        .forEach { rows += StockCardRowRep(it.tanggal ?: "", it.noTrx, "PENJUALAN", 0.0, it.qty ?: 0.0, lawan = customer[it.noTrx].orEmpty()) }
    db.returJualDao().selectDetailsByBarangAndPeriode(kode, dari, sampai, lokasi)
        .forEach { rows += StockCardRowRep(it.tanggal ?: "", it.noTrx, "RETUR JUAL", it.qty ?: 0.0, 0.0) }
    db.returBeliDao().selectDetailsByBarangAndPeriode(kode, dari, sampai, lokasi)
        .forEach { rows += StockCardRowRep(it.tanggal ?: "", it.noTrx, "RETUR BELI", 0.0, it.qty ?: 0.0) }
    // rekap turns an aggregated quantity into one summary row dated sampai with noTrx "-". Only
    // rows for the requested kode are summed, and a zero total adds no row. The sign picks the
    // column: with masuk=true, 5 goes to masuk and -3 goes to keluar as 3; with masuk=false, 4
    // goes to keluar and -4 goes to masuk as 4.
    fun rekap(tipe: String, data: List<QtyBarangRow>, masuk: Boolean) {
        val qty = data.filter { it.kodeBarang == kode }.sumOf { it.totalQty }
        if (qty == 0.0) return
        val naik = if (masuk) qty else -qty
        rows += StockCardRowRep(sampai, "-", tipe, maxOf(naik, 0.0), maxOf(-naik, 0.0))
    }
    rekap("TRANSFER MASUK", db.transferStockDao().sumMasukByBarangAndPeriode(dari, sampai, lokasi), true)
    rekap("TRANSFER KELUAR", db.transferStockDao().sumKeluarByBarangAndPeriode(dari, sampai, lokasi), false)
    rekap("OPNAME", db.stockOpnameDao().sumSelisihByBarangAndPeriode(dari, sampai, lokasi), true)
    rekap("BAHAN PRODUKSI", db.productionMaterialUseDao().sumQtyByBarangAndPeriode(dari, sampai, lokasi), false)
    rekap("HASIL PRODUKSI", db.productionResultDao().sumQtyByBarangAndPeriode(dari, sampai, lokasi), true)
    rekap("PECAH MASUK", db.pecahStockDao().sumMasukByBarangAndPeriode(dari, sampai, lokasi), true)
    rekap("PECAH KELUAR", db.pecahStockDao().sumKeluarByBarangAndPeriode(dari, sampai, lokasi), false)
    return rows
}

/**
 * Kartu stok satu barang (param `barang`, `lokasi` opsional): saldo awal periode, tiap gerak stok
 * urut tanggal dengan saldo berjalan, lalu total. Saldo akhir periode = stok kini dikurangi gerak
 * setelah periode; saldo awal = saldo akhir dikurangi gerak periode.
 */
internal class BoLaporanStokUnitRoutesInstallBoLaporanStokUnitRoutesClosure1x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val dari = call.request.queryParameters["dari"]?.trim() ?: ""
            val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
            val kode = call.request.queryParameters["barang"]?.trim() ?: ""
            val lokasi = call.request.queryParameters["lokasi"]?.trim()?.ifBlank { null }
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                return call.respond(gagal("email, dari, dan sampai wajib diisi"))
            }
            if (kode.isBlank()) {
                // A missing barang is not an error: the reply succeeds with a single info row.
                // This check runs before the tenant lookup, so an unknown email also gets this
                // reply.
                return call.respond(BoRepData(true, "", "KARTU STOK", "", listOf("Info"), rows = listOf(listOf("Pilih barang terlebih dahulu"))))
            }
            val db = registryService.getTenantDb(email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                return call.respond(gagal("Database toko tidak ditemukan"))
            }
            val dariLengkap = awalHari(dari)
            val sampaiLengkap = akhirHari(sampai)
            val barang = db.barangDao().selectAllVBarang().filter { it.kode == kode && it.isDeleted == 0 && (lokasi == null || it.lokasi == lokasi) }
            // Stock is summed over every matching non-deleted master row, so without lokasi the
            // current stock covers all locations of the item.
            val stokKini = barang.sumOf { it.stok ?: 0.0 }
            // The after-period window starts on the day after sampai, using only its first ten
            // characters as an ISO date; LocalDate.parse throws if they are not yyyy-MM-dd.
            val setelah = LocalDate.parse(sampai.take(10)).plusDays(1).toString()
            // Net movement after the period, as masuk minus keluar, up to a fixed far-future
            // timestamp so every later movement is counted.
            val netSetelah = gerakStokBarang(db, kode, awalHari(setelah), "2999-12-31 23:59:59", lokasi).sumOf { it.masuk - it.keluar }
            val periode = gerakStokBarang(db, kode, dariLengkap, sampaiLengkap, lokasi)
                .toMutableList().apply { sortWith(BoLaporanStokUnitRoutesInstallBoLaporanStokUnitRoutesInvokeSuspendInlinedSortByClosure1x1x1()) }
            // Worked example: stokKini 50 and netSetelah +10 give saldoAkhir 40. If the period
            // nets +15, the opening saldo is 25, and walking the rows brings it back to 40.
            val saldoAkhir = stokKini - netSetelah
            var saldo = saldoAkhir - periode.sumOf { it.masuk - it.keluar }

            // The opening row is dated by dari, and its empty cells keep it at the same seven
            // columns as the headers.
            val rows = mutableListOf(listOf(dari.take(10), "", "SALDO AWAL", "", "", "", fmtRep(saldo)))
            for (r in periode) {
                saldo += r.masuk - r.keluar
                rows += listOf(r.tanggal.take(10), r.noTrx, r.tipe, r.lawan, fmtRep(r.masuk), fmtRep(r.keluar), fmtRep(saldo))
            }
            // TOTAL shows saldoAkhir directly, which equals the last running saldo because both
            // come from the same periode sums.
            rows += listOf(sampai.take(10), "", "TOTAL", "", fmtRep(periode.sumOf { it.masuk }), fmtRep(periode.sumOf { it.keluar }), fmtRep(saldoAkhir))
            // The name comes from the first matching master row; if none matches, the code itself
            // is shown.
            val nama = barang.firstOrNull()?.nama ?: kode
            call.respond(
                BoRepData(
                    true, "", "KARTU STOK",
                    "Barang: $kode - $nama${lokasi?.let { " | Lokasi: $it" } ?: ""} | Periode $dari s/d $sampai",
                    listOf("Tanggal", "No Trx", "Tipe", "Lawan", "Masuk", "Keluar", "Saldo"),
                    rows = rows,
                )
            )
        }
    }
}
