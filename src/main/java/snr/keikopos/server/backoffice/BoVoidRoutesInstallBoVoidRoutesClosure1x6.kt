/*
 * Lists a tenant's hutang rows one page at a time, with the tenant found by the email query
 * parameter. The query parameters are read and clamped first, then the tenant database is resolved
 * through the registry. A paged select and a count query with the same filter then build the
 * response. Failures answer with success false and an empty item list rather than throwing.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoVoidRoutesInstallBoVoidRoutesClosure1x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val q = call.request.queryParameters["q"]?.trim().orEmpty()
        // A missing or non-numeric page becomes 1, and values below 1 are raised to 1, so the
        // offset computed later is never negative.
        val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        // A missing pageSize defaults to 50 and any other value is clamped into 1..200, so 500
        // becomes 200 and 0 becomes 1.
        val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        if (email.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(
                BoHutangPiutangListResponse(
                    success = false,
                    message = "email wajib diisi",
                    total = 0,
                    page = page,
                    pageSize = pageSize,
                    items = emptyList()
                )
            )
            return
        }
        // A null result means no store database exists for this email, which is answered with 404.
        val db = installBoVoidRoutesTenant(registryService, email)
        if (db == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(
                BoHutangPiutangListResponse(
                    success = false,
                    message = "Database toko tidak ditemukan",
                    total = 0,
                    page = page,
                    pageSize = pageSize,
                    items = emptyList()
                )
            )
            return
        }
        // The offset is computed as a Long so large page numbers cannot overflow Int. For example,
        // page 3 with pageSize 50 gives offset 100.
        val rows = db.beliDao().selectHutangPaged(q, pageSize, (page - 1).toLong() * pageSize)
        // The count uses the same filter q, so total matches the rows being paged.
        val total = db.beliDao().hitungHutang(q).toInt()
        val items = rows.map { h ->
            BoHutangPiutangRow(
                noTrx = h.noTrx,
                tanggal = h.tanggal ?: "",
                jTempo = h.jTempo,
                // A blank supplier name falls back to the supplier code
                pihak = h.namaSupplier?.trim()?.takeIf { it.isNotBlank() } ?: h.supplier ?: "",
                total = nVoid(h.total),
                sisa = nVoid(h.sisa),
                lunas = h.lunas
            )
        }
        call.respond(
            BoHutangPiutangListResponse(
                success = true,
                message = "",
                total = total,
                page = page,
                pageSize = pageSize,
                items = items
            )
        )
    }
}
