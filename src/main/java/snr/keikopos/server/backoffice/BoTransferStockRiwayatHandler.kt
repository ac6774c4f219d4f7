/*
 * Answers a back-office request for one owner's stock-transfer history. Query parameters are
 * normalized first, then the owner's tenant database is looked up, all matching transfer headers
 * are loaded, voided ones are dropped unless requested, and one page is cut out in memory. Success
 * and failure share one response shape, with failures sent through respondGagal with no items.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoTransferStockRiwayatHandler(
    private val registryService: RegistryService
) {
    suspend operator fun invoke(context: RoutingContext) {
        val ownerEmail = context.call.emailPbDariCall()
        val dari = context.call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = context.call.request.queryParameters["sampai"]?.trim().orEmpty()
        val q = context.call.request.queryParameters["q"]?.trim().orEmpty()
        // Only a case-insensitive "true" turns this on, and any other value counts as false.
        val includeVoid = context.call.request.queryParameters["includeVoid"]?.toBoolean() ?: false
        val page = (context.call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        // Missing or non-numeric values fall back to 50 and are then clamped to 1..200, so 500
        // becomes 200 and 0 becomes 1.
        val pageSize = (context.call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
        if (ownerEmail.isBlank()) { respondGagal(context, page, pageSize, "email wajib diisi", HttpStatusCode.BadRequest); return }
        val db = registryService.tenantDatabase(ownerEmail) ?: run {
            respondGagal(context, page, pageSize, "Database toko tidak ditemukan", HttpStatusCode.NotFound)
            return
        }
        // Ambil semua baris, lalu saring dan paginasi di memori.
        val dateStartAsLong = tsMulaiHari(dari)
        val dateEndAsLong = tsAkhirHari(sampai)
        val all = db.transferStockDao().selectHeadPaged(
            keyword = q,
            dateStartAsLong = dateStartAsLong,
            dateEndAsLong = dateEndAsLong,
            limit = Long.MAX_VALUE,
            offset = 0L
        )
        val filtered = all.filter { if (includeVoid) true else it.isDeleted == 0 }
        // Counted after the void filter but before paging, so it reports every match, not just
        // this page.
        val total = filtered.size
        // Page 3 with size 50 skips 100 rows and takes up to 50, while a page past the end gives
        // an empty list.
        val pageItems = filtered
            .drop((page - 1) * pageSize)
            .take(pageSize)
        // Null columns become empty strings or zero.
        val rows = pageItems.map {
            BoTransferRiwayatRow(
                noTrx = it.noTrx,
                tanggal = it.tanggal ?: "",
                lokasiAsal = it.lokasiAsal ?: "",
                lokasiTujuan = it.lokasiTujuan ?: "",
                total = it.total ?: 0.0,
                totalItem = it.totalItem ?: 0,
                keterangan = it.keterangan ?: "",
                userId = it.userId ?: "",
                isDeleted = it.isDeleted
            )
        }
        context.call.respond(
            BoTransferRiwayatResponse(
                success = true,
                message = "",
                total = total,
                page = page,
                pageSize = pageSize,
                items = rows
            )
        )
    }
    private suspend fun respondGagal(
        context: RoutingContext,
        page: Int,
        pageSize: Int,
        pesan: String,
        status: HttpStatusCode
    ) {
        // The status is set before respond so the error body goes out with it.
        context.call.response.status(status)
        context.call.respond(
            BoTransferRiwayatResponse(
                success = false,
                message = pesan,
                total = 0,
                page = page,
                pageSize = pageSize,
                items = emptyList()
            )
        )
    }
}
