/*
 * Serves a paged history of pecah stock headers. Query parameters are read and clamped, and the
 * tenant database is found from the email. A count query and a page query then run with the same
 * filters, and the rows are mapped to response rows. Both early exits go through respondGagal, so
 * error replies keep the same body shape, with success false and no items.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.PecahStockHeadEntity
import snr.keikopos.server.RegistryService

/**
 * Riwayat transaksi pecah stock (header), per-email tenant.
 * Query: dari, sampai, q, includeVoid, page, pageSize.
 */
internal suspend fun RoutingContext.handleBoPecahRiwayat(registryService: RegistryService) {
    val email = emailPbDariCall(call)

    val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
    val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
    val q = call.request.queryParameters["q"]?.trim().orEmpty()
    // toBoolean gives true only for "true", ignoring case, so any other value leaves voided rows
    // out.
    val includeVoid = call.request.queryParameters["includeVoid"]?.toBoolean() ?: false
    // Missing or unparseable values fall back to page 1 and pageSize 50. Page is kept at 1 or more
    // and pageSize within 1..200, so pageSize=500 becomes 200.
    val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val pageSize = (call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50).coerceIn(1, 200)

    // This check runs after parsing so the error body can echo the clamped page and pageSize.
    if (email.isBlank()) {
        respondGagal(page, pageSize, "email wajib diisi", HttpStatusCode.BadRequest)
        return
    }

    val db = tenant(registryService, email) ?: run {
        respondGagal(page, pageSize, "Database toko tidak ditemukan", HttpStatusCode.NotFound)
        return
    }

    val dao = db.pecahStockDao()
    val mulai = pecahMulaiHari(dari)
    val akhir = pecahAkhirHari(sampai)
    // The total counts every match under the same filters, not just this page, so the client can
    // work out how many pages there are.
    val total = dao.countHeadFiltered(q, mulai, akhir, includeVoid).toInt()
    // The offset skips earlier pages: page 3 with pageSize 50 skips 100 rows.
    val items = dao.selectHeadPaged(
        keyword       = q,
        dateStart     = mulai,
        dateEnd       = akhir,
        includeVoid   = includeVoid,
        limit         = pageSize.toLong(),
        offset        = ((page - 1) * pageSize).toLong()
    )

    call.respond(
        BoPecahRiwayatResponse(
            success = true,
            message = "",
            total = total,
            page = page,
            pageSize = pageSize,
            items = items.map { h: PecahStockHeadEntity ->
                BoPecahRiwayatRow(
                    noTrx      = h.noTrx,
                    tanggal    = h.tanggal.orEmpty(),
                    lokasi     = h.lokasi.orEmpty(),
                    totalNilai = h.totalNilai ?: 0.0,
                    totalItem  = h.totalItem ?: 0,
                    keterangan = h.keterangan.orEmpty(),
                    userId     = h.userId.orEmpty(),
                    isDeleted  = h.isDeleted
                )
            }
        )
    )
}

private suspend fun RoutingContext.respondGagal(page: Int, pageSize: Int, msg: String, status: HttpStatusCode) {
    // The status is set before respond so the body goes out with 400 or 404.
    call.response.status(status)
    call.respond(
        BoPecahRiwayatResponse(
            success = false,
            message = msg,
            total = 0,
            page = page,
            pageSize = pageSize,
            items = emptyList()
        )
    )
}
