/*
 * Serves a paged report of supplier debts for the tenant store chosen by the email query
 * parameter. It checks the input, looks up the tenant database through RegistryService, and loads
 * one page of debt headers plus the total match count. It then sums totals over all matches and
 * maps the page into party rows. Every failure goes through respondFailure, so callers always get
 * the same response shape.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Laporan hutang per pihak (supplier) dengan ringkasan dan paginasi.

suspend fun RoutingContext.boLaporanPihakRoute(registryService: RegistryService) {
    val email = call.request.queryParameters["email"]?.trim().orEmpty()
    val q = call.request.queryParameters["search"]?.trim().orEmpty()
    // A missing, unparsable or non-positive page becomes 1.
    val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    // The default is 50, clamped to 0..500. A negative value becomes 0, which turns paging off.
    val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: 50).coerceIn(0, 500)

    if (email.isBlank()) {
        respondFailure(HttpStatusCode.BadRequest, "email wajib diisi")
        return
    }
    val tenantDb = registryService.getTenantDb(email)
    // An unknown email answers 404 before any query runs.
    if (tenantDb == null) {
        respondFailure(HttpStatusCode.NotFound, "Database toko tidak ditemukan")
        return
    }

    // limit 0 berarti tanpa paginasi: ambil hingga 500 baris
    val beliDao = tenantDb.beliDao()
    // For example, page 3 with limit 50 skips 100 rows.
    val offset = (page - 1).toLong() * (if (limit == 0) 1 else limit)
    val ambil = if (limit == 0) 500L else limit.toLong()

    val heads = beliDao.selectHutangPaged(q, ambil, offset)
    val total = beliDao.hitungHutang(q).toLong()

    // --- Hitung ringkasan dari seluruh baris yang cocok ---
    val semua = if (total > heads.size) beliDao.selectHutangPaged(q, total, 0L) else heads
    // Only total and sisa are summed. The tunai, nonTunai and diskon fields stay fixed at 0.
    val lanjutan = BoRingkasLanjutan(
        jumlahNota = total.toInt(),
        total = semua.sumOf { it.total.nLanjutan() },
        tunai = 0.0,
        nonTunai = 0.0,
        sisa = semua.sumOf { it.sisa.nLanjutan() },
        diskon = 0.0
    )
    // The page count rounds up, so 120 rows at limit 50 give 3 pages. It is null when paging is
    // off.
    val paginasi = if (limit == 0) null else BoLaporanPaginasi(
        halaman = page,
        limit = limit,
        totalBaris = total,
        totalHalaman = if (total == 0L) 0 else ((total + limit - 1) / limit).toInt()
    )

    // --- Susun baris pihak ---
    val list = heads.map { h ->
        val tanggal = h.tanggal.orEmpty()
        val jTempo = h.jTempo.orEmpty()

        // pihak uses the trimmed namaSupplier, falling back to supplier or an empty string when
        // the name is null or blank.
        BoPihakRow(
            noTrx = h.noTrx,
            tanggal = tanggal,
            jTempo = jTempo,
            pihak = h.namaSupplier?.trim()?.takeIf { it.isNotBlank() } ?: h.supplier.orEmpty(),
            total = h.total.nLanjutan(),
            sisa = h.sisa.nLanjutan()
        )
    }

    // dari and sampai stay empty because this report takes no date range.
    call.respond(
        BoLanjutanPihakResponse(
            success = true,
            message = "",
            dari = "",
            sampai = "",
            ringkasan = lanjutan,
            paginasi = paginasi,
            rows = list
        )
    )
}

// Membantu merespons failure agar seragam.
private suspend fun RoutingContext.respondFailure(kode: HttpStatusCode, pesan: String) {
    // Sends the given status with success false, a null summary and paging, and no rows.
    call.respond(
        kode,
        BoLanjutanPihakResponse(
            success = false,
            message = pesan,
            dari = "",
            sampai = "",
            ringkasan = null,
            paginasi = null,
            rows = emptyList()
        )
    )
}
