/*
 * Serves a back-office purchase report by reading query parameters, resolving the tenant database
 * by email and loading the period's non-deleted purchase headers. Those headers are filtered by
 * search, sorted newest first and optionally paged. The summary comes from all period headers
 * before the search filter, so totals stay the same across pages and searches. Failures reuse the
 * same response shape with success false.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal suspend fun RoutingContext.boLaporanLanjutanGet(registryService: RegistryService) {
    val email = call.request.queryParameters["email"]?.trim().orEmpty()
    val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
    val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
    val search = call.request.queryParameters["search"]?.trim().orEmpty()
    // A missing, unparsable, zero or negative page becomes 1.
    val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    // A missing limit becomes 50, and any value is clamped to 0..500. A value of 0, including a
    // clamped negative one, returns every row without paging.
    val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: 50).coerceIn(0, 500)

    // Values are trimmed before this check, so whitespace-only input counts as missing.
    if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
        respondGagal(HttpStatusCode.BadRequest, "email, dari, dan sampai wajib diisi"); return
    }
    val tenantDb = registryService.getTenantDb(email)
    if (tenantDb == null) {
        respondGagal(HttpStatusCode.NotFound, "Database toko tidak ditemukan"); return
    }

    // The expanded bounds are used both for the query and echoed back in the response.
    val dariLengkap = awalHariLanjutan(dari)
    val sampaiLengkap = akhirHariLanjutan(sampai)
    val dao = tenantDb.beliDao()

    // Semua transaksi periode yang tidak dihapus; dasar ringkasan lintas halaman.
    val heads = dao.selectHeadsByPeriod(dariLengkap, sampaiLengkap)
        .filter { it.isDeleted == 0 }
    // A blank search keeps every header. Otherwise it matches noTrx or namaSupplier
    // case-insensitively, and a null supplier is treated as empty.
    val semua = heads
        .filter { h ->
            search.isBlank() ||
                h.noTrx.contains(search, ignoreCase = true) ||
                (h.namaSupplier ?: "").contains(search, ignoreCase = true)
        }
        .sortedByDescending { it.tanggal }

    // Ringkasan dihitung tanpa filter pencarian.
    val ringkasan = hitungRingkasanBeli(heads)
    val semuaRows = semua.map { it.keBarisBeli() }

    val rows: List<BoBeliRow>
    val paginasi: BoLaporanPaginasi?
    if (limit == 0) {
        rows = semuaRows
        paginasi = null
    } else {
        // For example, page 3 with limit 50 gives startIdx 100 and rows 100..149. A page past the
        // end yields empty rows but still reports the totals.
        val startIdx = (page - 1) * limit
        rows = semuaRows.drop(startIdx).take(limit)
        val totalItems = semuaRows.size
        // totalHalaman is rounded up, so 101 rows at limit 50 gives (101+49)/50 = 3.
        paginasi = BoLaporanPaginasi(
            halaman = page,
            limit = limit,
            totalBaris = totalItems.toLong(),
            totalHalaman = if (totalItems == 0) 0 else (totalItems + limit - 1) / limit
        )
    }

    call.respond(
        BoLanjutanPembelianResponse(
            success = true,
            message = "",
            dari = dariLengkap,
            sampai = sampaiLengkap,
            ringkasan = ringkasan,
            paginasi = paginasi,
            rows = rows
        )
    )
}

/**
 * The status is set before responding, so the error body is sent with kode.
 */
private suspend fun RoutingContext.respondGagal(kode: HttpStatusCode, pesan: String) {
    call.response.status(kode)
    call.respond(
        BoLanjutanPembelianResponse(
            success = false, message = pesan, dari = "", sampai = "",
            ringkasan = null, paginasi = null, rows = emptyList()
        )
    )
}
