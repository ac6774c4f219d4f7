/*
 * Builds a per-batch stock report for one tenant. It reads the query parameters, looks up the
 * tenant database through RegistryService, and loads all batch stock plus the purchase, sale and
 * both kinds of return detail lines in the date range. It then writes a header row for each batch,
 * followed by indented movement rows. The result goes into BoRepData with eight fixed headers, so
 * every row list must hold exactly eight strings.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Implemented as a suspend function type so it can be passed directly as a route handler;
 * registryService is its only state.
 */
internal class BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesClosure1x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routing: RoutingContext) {
        with(routing) {
            // A missing parameter becomes an empty string, so absent and blank input fail the same
            // isBlank check.
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val dari = call.request.queryParameters["dari"]?.trim() ?: ""
            val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
            val barang = call.request.queryParameters["barang"]?.trim() ?: ""

            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, gagal("email, dari, dan sampai wajib diisi"))
                return
            }

            // An email with no tenant database gets a 404 and the handler stops here.
            val tenantDb = registryService.getTenantDb(email)
                ?: return call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan"))

            // Upper bound covers the whole last day of the period
            val sampaiLengkap = "$sampai 23:59:59"

            // Batch stock is loaded in full and narrowed to one kodeBarang only when barang is
            // non-blank.
            val allBatch   = tenantDb.batchStockDao().selectAll()
                .filter { barang.isBlank() || it.kodeBarang == barang }
            // Deleted items are left out of the name lookup, so their batches still appear but
            // with an empty name.
            val barangMap  = tenantDb.barangDao().selectAllVBarang().filter { it.isDeleted == 0 }.associateBy { it.kode }
            // Detail lines with a null or blank noBatch cannot match any batch and are dropped
            // from every movement list.
            val beliDets   = tenantDb.beliDao().selectDetailsByTanggalRange(dari, sampaiLengkap).filter { !it.noBatch.isNullOrBlank() }
            val jualDets   = tenantDb.jualDao().selectDetailsByTanggalRange(dari, sampaiLengkap).filter { !it.noBatch.isNullOrBlank() }
            val rjDets     = tenantDb.returJualDao().selectDetailsByTanggalRange(dari, sampaiLengkap).filter { !it.noBatch.isNullOrBlank() }
            val rbDets     = tenantDb.returBeliDao().selectDetailsByTanggalRange(dari, sampaiLengkap).filter { !it.noBatch.isNullOrBlank() }

            val rows = mutableListOf<List<String>>()

            allBatch.sortedWith(BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesInvokeSuspendInlinedSortedByClosure1x4x1()).forEach { bs ->
                val vb       = barangMap[bs.kodeBarang]
                // Each sum rescans a whole detail list, so the work grows with batches times
                // detail lines; a null qty counts as zero.
                val masuk    = beliDets.filter { it.kodeBarang == bs.kodeBarang && it.noBatch == bs.noBatch }.sumOf { it.qty ?: 0.0 }
                val keluar   = jualDets.filter { it.kodeBarang == bs.kodeBarang && it.noBatch == bs.noBatch }.sumOf { it.qty ?: 0.0 }
                val rjMasuk  = rjDets.filter { it.kodeBarang == bs.kodeBarang && it.noBatch == bs.noBatch }.sumOf { it.qty ?: 0.0 }
                val rbKeluar = rbDets.filter { it.kodeBarang == bs.kodeBarang && it.noBatch == bs.noBatch }.sumOf { it.qty ?: 0.0 }
                // Saldo is the batch's stored stok, not derived from the movements above, so it
                // need not equal masuk minus keluar.
                val saldo    = bs.stok

                rows += listOf(bs.kodeBarang, vb?.nama ?: "", bs.noBatch, bs.lokasi,
                    bs.tglExpired ?: "-", "", "", "")
                rows += listOf("  Masuk (Beli)", "", "", "", "", fmtRep(masuk), "", "")
                rows += listOf("  Keluar (Jual)", "", "", "", "", "", fmtRep(keluar), "")
                // Return rows are written only for positive totals, while the purchase and sale
                // rows are always written, even at zero.
                if (rjMasuk > 0)  rows += listOf("  Retur Jual (masuk)", "", "", "", "", fmtRep(rjMasuk), "", "")
                if (rbKeluar > 0) rows += listOf("  Retur Beli (keluar)", "", "", "", "", "", fmtRep(rbKeluar), "")
                rows += listOf("  Saldo Akhir", "", "", "", "", "", "", fmtRep(saldo))
            }

            call.respond(BoRepData(
                success = true, "", title = "KARTU STOK BATCH", subtitle = "Periode: $dari s/d $sampai",
                headers = listOf("Kode", "Nama", "Batch", "Lokasi", "Kadaluarsa", "Masuk", "Keluar", "Saldo"),
                rows = rows
            ))
        }
    }
}
