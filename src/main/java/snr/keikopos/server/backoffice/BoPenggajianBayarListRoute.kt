/*
 * Returns one page of salary payment records as JSON for the store found from the request's email,
 * filtered by the optional `q`, `dari` and `sampai` parameters. A blank email gets a 400 reply. A
 * store with no database gets a 404 reply. Otherwise the payment DAO counts the matches and then
 * fetches one slice of them. Success and error replies share one response type, and both echo
 * `page` and `pageSize`.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.server.RegistryService

internal suspend fun RoutingContext.respondBayarList(
    registryService: RegistryService,
) {
    val email = emailPbDariCall(call)
    val q = call.request.queryParameters["q"]?.trim().orEmpty()
    val dari = call.request.queryParameters["dari"]?.trim()?.takeIf { it.isNotEmpty() } ?: ""
    val sampai = call.request.queryParameters["sampai"]?.trim()?.takeIf { it.isNotEmpty() } ?: ""
    // A missing or non-numeric page becomes 1, and a value below 1 is raised to 1 (for example,
    // "0" becomes 1).
    val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    // The page size defaults to 50 and is clamped to 1..200, so "500" becomes 200.
    val pageSize = (call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50).coerceIn(1, 200)

    if (email.isBlank()) {
        respondError(page, pageSize, "email wajib diisi", HttpStatusCode.BadRequest)
        return
    }
    val db = installBoPenggajianRoutesTenant(registryService, email)
    if (db == null) {
        respondError(page, pageSize, "Database toko tidak ditemukan", HttpStatusCode.NotFound)
        return
    }
    val dao = db.gajiBayarDao()
    // The count uses the same filters as the page query, so `total` covers every match, not just
    // this page.
    val total = dao.hitungBayarPagedBo(dari, sampai, q).toInt()
    // Page 3 with a page size of 50 gives an offset of 100.
    val offset = (page - 1) * pageSize
    val items = dao.selectBayarPagedBo(dari, sampai, q, pageSize, offset)
    // Nullable columns become "" or 0.0, so the response never carries nulls for these fields.
    val rows = items.map { b ->
        BoPenggajianBayarRow(
            id = b.id,
            noTrx = b.noTrx,
            tanggal = b.tanggal ?: "",
            karyawanId = b.karyawanId ?: "",
            namaKaryawan = b.namaKaryawan ?: "",
            jumlah = b.jumlah ?: 0.0,
            potongBon = b.potongBon ?: 0.0,
            metodeBayar = b.metodeBayar ?: "",
            bank = b.bank ?: "",
            keterangan = b.keterangan ?: "",
            userId = b.userId ?: "",
            isDeleted = b.isDeleted,
        )
    }
    call.respond(BoPenggajianBayarListResponse(true, "", total, page, pageSize, rows))
}

private suspend fun RoutingContext.respondError(
    page: Int,
    pageSize: Int,
    message: String,
    status: HttpStatusCode,
) {
    call.response.status(status)
    call.respond(
        BoPenggajianBayarListResponse(
            success = false,
            message = message,
            total = 0,
            page = page,
            pageSize = pageSize,
            items = emptyList(),
        ),
    )
}
