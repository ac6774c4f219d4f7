/*
 * Serves a back-office journal report for one tenant. It reads the query parameters, resolves the
 * tenant database by email and loads journal heads for the period, either all at once when limit
 * is 0 or one page at a time. It then fetches the heads' detail lines in batches and flattens them
 * into rows sorted by date and transaction number. Totals come from a separate sum over all
 * filtered heads, and every early exit goes through gagal.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoLaporanLanjutanJurnalHandler(private val registryService: RegistryService) {

    suspend operator fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
        val search = call.request.queryParameters["search"]?.trim().orEmpty()
        // A missing or unparseable page becomes 1, and anything below 1 is raised to 1.
        val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        // The default is 100, clamped to 0..200: 500 becomes 200, and -5 becomes 0, which switches
        // to the unpaginated branch.
        val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: 100).coerceIn(0, 200)

        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            gagal(routingContext, HttpStatusCode.BadRequest, "email, dari, dan sampai wajib diisi")
            return
        }

        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            gagal(routingContext, HttpStatusCode.NotFound, "Database toko tidak ditemukan")
            return
        }

        val dariLengkap = awalHariLanjutan(dari)
        val sampaiLengkap = akhirHariLanjutan(sampai)
        val jurnalHeadDao = tenantDb.jurnalHeadDao()
        val jurnalDetailDao = tenantDb.jurnalDetailDao()

        // limit 0 berarti tanpa paginasi: ambil semua head dalam periode lalu saring di memori
        val heads = if (limit <= 0) {
            jurnalHeadDao
                .selectByPeriod(dariLengkap, sampaiLengkap)
                .filter { search.isBlank() || it.noTrx.contains(search, ignoreCase = true) || it.keterangan.contains(search, ignoreCase = true) }
                .sortedByDescending { it.tanggal }
        } else {
            // Offset example: page 3 with limit 50 skips 100 heads.
            jurnalHeadDao.selectPaged(search, dariLengkap, sampaiLengkap, limit, (page - 1) * limit)
        }

        // Unpaginated mode counts the in-memory list, while paged mode runs a count query with the
        // same filters.
        val totalHead = if (limit <= 0) heads.size else jurnalHeadDao.countFiltered(search, dariLengkap, sampaiLengkap).toInt()

        // Head ids are queried 500 at a time, and detail rows with isDeleted other than 0 are
        // dropped.
        val details = if (heads.isEmpty()) emptyList() else heads
            .map { it.id }
            .chunked(500)
            .flatMap { chunk -> jurnalDetailDao.selectDetailsByHeadIds(chunk).filter { it.isDeleted == 0 } }
            .also { detailRows ->
            if (detailRows.size > 50_000) {
                gagal(routingContext, HttpStatusCode.BadRequest, "Periode terlalu lebar (${detailRows.size} baris). Persempit rentang tanggal.")
                // This returns from invoke itself, so no report is sent after the error response.
                return
            }
        }

        val headById = heads.associateBy { it.id }
        val rows = details.mapNotNull { d ->
            val head = headById[d.headId] ?: return@mapNotNull null
            BoJurnalRow(head.tanggal, head.noTrx, head.jenisTrx, d.kodeAkun, d.namaAkun, d.keterangan, d.debet, d.kredit)
        }.sortedWith(compareBy({ it.tanggal }, { it.noTrx }))

        // Totals over every filtered head, not only the page shown
        val jumlah = jurnalHeadDao.sumFiltered(search, dariLengkap, sampaiLengkap)
        val ringkas = BoRingkasLanjutan(
            totalHead,
            jumlah.debet,
            0.0,
            0.0,
            jumlah.kredit,
            0.0
        )

        // Page count is a ceiling: 101 heads with limit 50 gives (101+49)/50 = 3, and zero heads
        // give 0.
        val paginasi = if (limit <= 0) null else BoLaporanPaginasi(
            page,
            limit,
            totalHead.toLong(),
            if (totalHead == 0) 0 else (totalHead + limit - 1) / limit
        )

        call.respond(BoLanjutanJurnalResponse(true, "", dariLengkap, sampaiLengkap, ringkas, paginasi, rows))
    }

    /**
     * The status is set before respond, so the failure body carries that code instead of 200.
     */
    private suspend fun gagal(routingContext: RoutingContext, kode: HttpStatusCode, pesan: String) {
        val call = routingContext.call
        call.response.status(kode)
        call.respond(BoLanjutanJurnalResponse(false, pesan, "", "", null, null, emptyList()))
    }
}
