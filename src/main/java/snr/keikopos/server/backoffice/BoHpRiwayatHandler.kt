/*
 * Serves one page of payment history for the store that belongs to the caller's email. It reads a
 * date range, keyword, void flag and paging from the query string, then counts and fetches the
 * matching rows through that store's piutangDao with the same filters. Each row is mapped into a
 * BoHpRiwayatRow, and failures answer with success false and an empty list.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Riwayat pembayaran HP paginated dengan filter tanggal, kata kunci dan void.
 *
 * Field nullable (tanggal, customer, namaCustomer, metodeBayar, jualId, noBG, keterangan, userId)
 * di-collapse ke "" via `?:`.
 */
class BoHpRiwayatHandler(private val registryService: RegistryService) {

    suspend operator fun invoke(ctx: RoutingContext) {
        val call = ctx.call
        val email = call.emailPbDariCall()
        val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
        val q = call.request.queryParameters["q"]?.trim().orEmpty()
        // toBoolean() yields true only for "true" in any letter case, so any other value or a
        // missing parameter leaves voided entries out.
        val includeVoid = call.request.queryParameters["includeVoid"]?.toBoolean() ?: false
        val pageRaw = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
        val pageSizeRaw = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50
        // Bad or missing numbers fall back first, then get clamped: page 0 becomes 1, and pageSize
        // 500 becomes 200 or 0 becomes 1.
        val page = pageRaw.coerceAtLeast(1)
        val pageSize = pageSizeRaw.coerceIn(1, 200)

        // Runs after clamping, so error responses echo the clamped paging values.
        if (email.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, BoHpRiwayatResponse(false, "email wajib diisi", 0, page, pageSize, emptyList()))
            return
        }

        val db = tenant(registryService, email) ?: run {
            call.respond(HttpStatusCode.NotFound, BoHpRiwayatResponse(false, "Database toko tidak ditemukan", 0, page, pageSize, emptyList()))
            return
        }

        val dao = db.piutangDao()
        val dariTs = hpMulaiHari(dari)
        val sampaiTs = hpAkhirHari(sampai)
        // The total uses the same filters but ignores paging, so it can exceed the rows returned
        // and lets the client work out the page count.
        val total = dao.countFiltered(q, dariTs, sampaiTs, includeVoid).toInt()
        // Offset skips earlier pages, e.g. page 3 with pageSize 50 gives limit 50 and offset 100.
        val items = dao.selectPaged(q, dariTs, sampaiTs, includeVoid, pageSize.toLong(), ((page - 1) * pageSize).toLong())

        val rows = items.map { p ->
            BoHpRiwayatRow(
                id = p.id,
                noTrx = p.noTrx,
                tanggal = p.tanggal ?: "",
                pihak = p.customer ?: "",
                namaPihak = p.namaCustomer ?: "",
                bayar = hp(p.bayar),
                tunai = hp(p.tunai),
                nonTunai = hp(p.nonTunai),
                pph23 = pph23Ekstrak(p.keterangan),
                metodeBayar = p.metodeBayar ?: "",
                noFaktur = p.jualId ?: "",
                noBG = p.noBG ?: "",
                keterangan = p.keterangan ?: "",
                userId = p.userId ?: "",
                isDeleted = p.isDeleted
            )
        }
        call.respond(BoHpRiwayatResponse(true, "", total, page, pageSize, rows))
    }
}
