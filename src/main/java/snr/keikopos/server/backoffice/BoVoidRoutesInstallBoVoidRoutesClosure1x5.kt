/*
 * Reads query parameters, resolves the store database with tenant(), then reads one page of rows
 * and the matching total from jualDao. A blank email gets 400 and an unknown store gets 404, each
 * with an empty list. Otherwise the rows are mapped into response items.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Paged list of open receivables (piutang) for the store identified by the "email" query parameter.
internal class BoVoidRoutesInstallBoVoidRoutesClosure1x5(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val q = call.request.queryParameters["q"]?.trim().orEmpty()
            // A missing or non-numeric page becomes 1, and anything below 1 is raised to 1.
            val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            // pageSize defaults to 50 and is clamped to 1..200, so 500 becomes 200 and 0 becomes
            // 1.
            val pageSize = (call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
            if (email.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, BoHutangPiutangListResponse(false, "email wajib diisi", 0, page, pageSize, emptyList()))
                return
            }
            val db = tenant(registryService, email) ?: run {
                call.respond(HttpStatusCode.NotFound, BoHutangPiutangListResponse(false, "Database toko tidak ditemukan", 0, page, pageSize, emptyList()))
                return
            }
            // Long math keeps a huge page from overflowing Int; page 3 with pageSize 50 gives
            // offset 100.
            val offset = ((page - 1).toLong() * pageSize.toLong())
            val rows = db.jualDao().selectPiutangPaged(q, pageSize.toLong(), offset)
            // The total counts every row matching q, not just this page.
            val total = db.jualDao().hitungPiutang(q).toInt()
            val items = rows.map {
                // Pihak uses the trimmed namaCustomer when it is not blank, then customer, then an
                // empty string.
                BoHutangPiutangRow(
                    noTrx = it.noTrx,
                    tanggal = it.tanggal ?: "",
                    jTempo = it.jTempo,
                    pihak = it.namaCustomer?.trim().takeUnless { v -> v.isNullOrBlank() } ?: it.customer ?: "",
                    total = it.total,
                    sisa = nVoid(it.sisa),
                    lunas = it.lunas,
                )
            }
            call.respond(BoHutangPiutangListResponse(true, "", total, page, pageSize, items))
        }
    }
}
