/*
 * Serves GET /riwayat, which returns one page of debt payment records from the store database
 * found for the caller's email. Query parameters set a date range, search text, whether voided
 * rows are included, and paging. The count and the page query use the same filters, so total
 * covers every matching row, not only this page. Success and failure replies share one shape and
 * echo page and pageSize.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import snr.keikopos.db.entities.HutangEntity
import snr.keikopos.server.RegistryService

/** Mendaftarkan endpoint riwayat pembayaran hutang. */
fun Route.registerHutangRiwayatBo(registryService: RegistryService) {
    get("/riwayat") {
        val email = emailPbDariCall(call)

        val dari = call.request.queryParameters["dari"]?.trim() ?: ""
        val sampai = call.request.queryParameters["sampai"]?.trim() ?: ""
        val q = call.request.queryParameters["q"]?.trim() ?: ""
        // Only "true", in any letter case, turns this on; any other value gives false.
        val includeVoid = call.request.queryParameters["includeVoid"]?.toBoolean() ?: false
        // A missing, non-numeric or below-1 value becomes page 1.
        val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        // A missing value defaults to 50, and others are clamped: 500 becomes 200, and 0 becomes
        // 1.
        val pageSize =
            (call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50).coerceIn(1, 200)

        // Respons gagal dengan daftar kosong dan status yang diberikan
        suspend fun gagal(msg: String, statusCode: HttpStatusCode) {
            // The status is set first so the error body is sent with this code.
            call.response.status(statusCode)
            call.respond(
                BoHpRiwayatResponse(
                    success = false,
                    message = msg,
                    total = 0,
                    page = page,
                    pageSize = pageSize,
                    items = emptyList(),
                )
            )
        }

        if (email.isBlank()) {
            gagal("email wajib diisi", HttpStatusCode.BadRequest)
            return@get
        }
        // The run block leaves the handler, so db is non-null past this point.
        val db = tenant(registryService, email) ?: run {
            gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
            return@get
        }
        val dao = db.hutangDao()
        val s = hpMulaiHari(dari)
        val e = hpAkhirHari(sampai)
        val total = dao.countFiltered(q, s, e, includeVoid).toInt()
        // The offset skips earlier pages: page 3 with pageSize 50 skips 100 rows.
        val entities = dao.selectPaged(q, s, e, includeVoid, pageSize.toLong(), ((page - 1) * pageSize).toLong())
        val rows = entities.map { h: HutangEntity ->
            BoHpRiwayatRow(
                id = h.id,
                noTrx = h.noTrx,
                tanggal = h.tanggal.orEmpty(),
                pihak = h.supplier.orEmpty(),
                namaPihak = h.namaSupplier.orEmpty(),
                bayar = hp(h.bayar),
                tunai = hp(h.tunai),
                nonTunai = hp(h.nonTunai),
                pph23 = 0.0,
                metodeBayar = h.metodeBayar.orEmpty(),
                noFaktur = h.beliId.orEmpty(),
                noBG = h.noBG.orEmpty(),
                keterangan = h.keterangan.orEmpty(),
                userId = h.userId.orEmpty(),
                isDeleted = h.isDeleted,
            )
        }
        call.respond(
            BoHpRiwayatResponse(
                success = true,
                message = "",
                total = total,
                page = page,
                pageSize = pageSize,
                items = rows,
            )
        )
    }
}
