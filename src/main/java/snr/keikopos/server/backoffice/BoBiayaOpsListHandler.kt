/*
 * Serves a paged, filtered list of operational cost rows as a Ktor route handler. The caller's
 * email picks the tenant database through the registry service. Query parameters filter and page
 * two DAO queries, and each row is mapped into the response DTO with null fields replaced by
 * defaults. Both failure paths go through one helper that sets the HTTP status before sending an
 * empty list.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Lists operational costs (biaya operasional) for the tenant of the caller.
 *
 * Reads query parameters, validates `email`, resolves the tenant database,
 * pages through the matching rows and maps them to the wire DTO.
 *
 * Error mapping:
 *   - missing/blank `email`        → 400 + success=false, items=[]
 *   - no database for the email    → 404 + success=false, items=[]
 *   - happy path with 0 hits       → 200 + success=true,  items=[]
 */
internal class BoBiayaOpsListHandler(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(ctx: RoutingContext) {
        val call = ctx.call
        val email = emailPbDariCall(call)

        val q = call.request.queryParameters["q"]?.trim().orEmpty()
        val dari = call.request.queryParameters["dari"]?.trim()?.takeIf { it.isNotEmpty() }
        val sampai = call.request.queryParameters["sampai"]?.trim()?.takeIf { it.isNotEmpty() }
        // Paging input is forgiving: a missing or non-numeric page becomes 1 and "0" or "-3" is
        // raised to 1. pageSize defaults to 50 and is clamped to 1..200, so "500" becomes 200.
        val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val pageSize = (call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50).coerceIn(1, 200)

        // The check comes after parsing so that failure responses can still echo the normalised
        // page and pageSize.
        if (email.isBlank()) {
            respondFailure(ctx, page, pageSize, "email wajib diisi", HttpStatusCode.BadRequest)
            return
        }

        val db = tenant(registryService, email)
        if (db == null) {
            respondFailure(ctx, page, pageSize, "Database toko tidak ditemukan", HttpStatusCode.NotFound)
            return
        }

        val dao = db.biayaOperasionalDao()
        // The count uses the same q, dari and sampai filters but ignores paging, so total reports
        // all matching rows.
        val total = dao.countFiltered(q, dari, sampai).toInt()
        // The offset skips earlier pages: page 3 with pageSize 50 skips 100 rows. Null text fields
        // become "" and null amounts become 0.0, while id, noTrx and isDeleted pass through
        // unchanged.
        val rows = dao.selectPaged(q, dari, sampai, pageSize, (page - 1) * pageSize)
            .map { r ->
                BoBiayaOpsRow(
                    id = r.id,
                    noTrx = r.noTrx,
                    tanggal = r.tanggal ?: "",
                    kodeBiaya = r.kodeBiaya ?: "",
                    namaBiaya = r.namaBiaya ?: "",
                    jumlah = r.jumlah ?: 0.0,
                    tunai = r.tunai ?: 0.0,
                    nonTunai = r.nonTunai ?: 0.0,
                    bank = r.bank ?: "",
                    keterangan = r.keterangan ?: "",
                    kodeAkun = r.kodeAkun ?: "",
                    userId = r.userId ?: "",
                    lokasi = r.lokasi ?: "",
                    isDeleted = r.isDeleted,
                )
            }

        call.respond(
            BoBiayaOpsListResponse(
                success = true,
                message = "",
                total = total,
                page = page,
                pageSize = pageSize,
                items = rows,
            )
        )
    }

    private suspend fun respondFailure(
        ctx: RoutingContext,
        page: Int,
        pageSize: Int,
        message: String,
        status: HttpStatusCode,
    ) {
        // The status is set before responding so the failure body goes out with 400 or 404 instead
        // of 200.
        ctx.call.response.status(status)
        ctx.call.respond(
            BoBiayaOpsListResponse(
                success = false,
                message = message,
                total = 0,
                page = page,
                pageSize = pageSize,
                items = emptyList(),
            )
        )
    }
}
