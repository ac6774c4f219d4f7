/*
 * Builds a per-batch stock report for one store's database, chosen by the email query parameter.
 * It checks the email, fetches that database, and loads batches, non-deleted products by kode and
 * non-deleted jenis names. It then sorts the batches and sends header plus rows as BoRepData. dari
 * and sampai only fill the subtitle text and never filter the rows.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.server.RegistryService

class BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesClosure1x3(private val registryService: RegistryService) :
    suspend (RoutingContext) -> Unit {
    override suspend fun invoke(call: RoutingContext) {
        val email = call.call.request.queryParameters["email"]?.trim() ?: ""
        val dari  = call.call.request.queryParameters["dari"]?.trim() ?: ""
        val sampai= call.call.request.queryParameters["sampai"]?.trim() ?: ""

        // A blank or missing email gets a 400 before any database lookup.
        if (email.isBlank()) {
            call.call.response.status(HttpStatusCode.BadRequest)
            call.call.respond(gagal("email wajib diisi")); return
        }
        // If the registry returns no database for the email, the handler answers 404 and stops.
        val db = registryService.getTenantDb(email) ?: run {
            call.call.response.status(HttpStatusCode.NotFound)
            call.call.respond(gagal("Database toko tidak ditemukan")); return
        }

        val listBatch = db.batchStockDao().selectAll()
        // Batches of deleted or unknown products remain in the report, but their name is empty and
        // they sort as "PERSEDIAAN" with an empty jenis.
        val barangByKode = db.barangDao().selectAllVBarang()
            .filter { it.isDeleted == 0 }
            .associateBy { it.kode }
        // peta kode jenis -> nama jenis, untuk judul grup.
        val jenisNama = db.jenisDao().selectAllList().filter { it.isDeleted == 0 }
            .associate { it.kode to (it.nama ?: it.kode) }

        val header = listOf("Kode", "Nama", "Batch", "Lokasi", "Kadaluarsa", "Stok", "HPP")
        // urut menurut peringkat tipe produk, lalu jenis barang.
        val ordered = listBatch.sortedWith(
            compareBy<BatchStockEntity>(
                { peringkatTipeProduk(barangByKode[it.kodeBarang]?.tipeProduk ?: "PERSEDIAAN") },
                { barangByKode[it.kodeBarang]?.jenis ?: "" }
            )
        )
        val rows = mutableListOf<List<String>>()
        var jenisCur: String? = null
        for (b in ordered) {
            val b_ = barangByKode[b.kodeBarang]
            val jBar = b_?.jenis ?: ""
            // Jenis is only the second sort key, so the same jenis under two type ranks gets two
            // title rows.
            if (jBar != jenisCur) {
                jenisCur = jBar
                // A title row has as many cells as the header, with the title only in the first
                // cell; a blank jenis gets no title row.
                if (jBar.isNotBlank()) rows.add(header.mapIndexed { i, _ -> if (i == 0) judulJenisRep(jBar, jenisNama) else "" })
            }
            rows.add(listOf(
                b.kodeBarang, b_?.nama ?: "", b.noBatch, b.lokasi,
                b.tglExpired ?: "-", b.stok.fmtRep(), b.hpp.fmtRep()
            ))
        }
        call.call.respond(BoRepData(true, "", "STOK PER BATCH", "Periode: $dari s/d $sampai", header, rows = rows))
    }
}
