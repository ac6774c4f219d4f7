/*
 * Serves a paged list of outstanding receivable sales for one tenant, with a summary that covers
 * every match, not just the current page. Parameters are parsed and clamped before the tenant
 * database is looked up. Any failure goes through respondGagal with an empty list.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal suspend fun RoutingContext.boLaporanLanjutanPiutangHandler(registryService: RegistryService) {
    val email = call.request.queryParameters["email"]?.trim() ?: ""
    val q = call.request.queryParameters["search"]?.trim() ?: ""
    val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: 50).coerceIn(0, 500)

    if (email.isBlank()) {
        respondGagal(HttpStatusCode.BadRequest, "email wajib diisi")
        return
    }

    val tenantDb = registryService.getTenantDb(email)
    if (tenantDb == null) {
        respondGagal(HttpStatusCode.NotFound, "Database toko tidak ditemukan")
        return
    }

    val jualDao = tenantDb.jualDao()
    // limit 0 means no paging: fetch up to 500 rows at once
    val lim = if (limit == 0) 1 else limit
    // For paged requests, page 3 with limit 50 gives offset 100. With limit 0, lim is 1, so the
    // offset equals page - 1.
    val offset = ((page - 1).toLong()) * lim
    val ambil = if (limit == 0) 500L else limit.toLong()

    val jual = jualDao.selectPiutangPaged(q, ambil, offset)
    val total = jualDao.hitungPiutang(q)
    // Uses the match count as the limit to fetch every matching row, so the summary's total and
    // sisa cover all matches. tunai, nonTunai and diskon stay 0.
    val semua = jualDao.selectPiutangPaged(q, total, 0L)
    val rin = BoRingkasLanjutan(
        jumlahNota = total.toInt(),
        total = semua.sumOf { it.total },
        tunai = 0.0,
        nonTunai = 0.0,
        sisa = semua.sumOf { nLanjutan(it.sisa) },
        diskon = 0.0
    )
    val pag = if (limit == 0) {
        null
    } else {
        // The page count rounds up: 101 rows at limit 50 give 3 pages.
        BoLaporanPaginasi(page, limit, total, if (total == 0L) 0 else ((total + limit - 1) / limit).toInt())
    }

    val rows = jual.map { j ->
        BoPihakRow(
            j.noTrx,
            j.tanggal ?: "",
            j.jTempo ?: "",
            j.namaCustomer?.trim()?.takeIf { it.isNotBlank() } ?: "Umum",
            j.total,
            nLanjutan(j.sisa)
        )
    }

    call.respond(
        BoLanjutanPihakResponse(true, "", "", "", rin, pag, rows)
    )
}

private suspend fun RoutingContext.respondGagal(kode: HttpStatusCode, pesan: String) {
    // Sets the status before responding, so the error body is sent with that status.
    call.response.status(kode)
    call.respond(BoLanjutanPihakResponse(false, pesan, "", "", null, null, emptyList()))
}
