/*
 * Serves one page of employee cash advances (kas bon) to the back office. It reads the email,
 * search text, date range and paging from the query string, and finds the store database through
 * the supplied lookup. It then counts and fetches the page from the kas bon DAO, mapping null
 * columns to empty or zero defaults. Both failure paths reply through respondError, which keeps
 * the same response shape with success false and an empty list.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService

/**
 * Daftar kas bon karyawan (per halaman) untuk backoffice.
 * [tenant] mencari database toko milik email tersebut.
 */
internal suspend fun RoutingContext.handleKasBonList(
    registryService: RegistryService,
    tenant: suspend (RegistryService, String) -> KeikoDatabase?
) {
    val email = emailPbDariCall(call)
    val q = call.request.queryParameters["q"]?.trim().orEmpty()
    val dari = call.request.queryParameters["dari"]?.trim()?.takeIf { it.isNotEmpty() }.orEmpty()
    val sampai = call.request.queryParameters["sampai"]?.trim()?.takeIf { it.isNotEmpty() }.orEmpty()
    // The page falls back to 1 and is raised to at least 1; pageSize defaults to 50 and is clamped
    // to 1..200, so 500 becomes 200.
    val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val pageSize = (call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50).coerceIn(1, 200)

    if (email.isBlank()) {
        respondError(page, pageSize, "email wajib diisi", HttpStatusCode.BadRequest)
        return
    }
    val db = tenant(registryService, email) ?: run {
        respondError(page, pageSize, "Database toko tidak ditemukan", HttpStatusCode.NotFound)
        return
    }
    val dao = db.kasBonDao()
    val total = dao.hitungBonPagedBo(dari, sampai, q).toInt()
    // The offset skips earlier pages: page 3 with pageSize 50 starts at row 100. The total comes
    // from a separate count that uses the same filters.
    val items = dao.selectBonPagedBo(dari, sampai, q, pageSize, (page - 1) * pageSize).map { b ->
        BoPenggajianKasBonRow(
            id = b.id,
            noTrx = b.noTrx,
            tanggal = b.tanggal.orEmpty(),
            karyawanId = b.karyawanId.orEmpty(),
            namaKaryawan = b.namaKaryawan.orEmpty(),
            jumlah = b.jumlah ?: 0.0,
            metodeBayar = b.metodeBayar.orEmpty(),
            bank = b.bank.orEmpty(),
            keterangan = b.keterangan.orEmpty(),
            userId = b.userId.orEmpty(),
            isDeleted = b.isDeleted
        )
    }
    call.respond(
        BoPenggajianKasBonListResponse(
            success = true,
            message = "",
            total = total,
            page = page,
            pageSize = pageSize,
            items = items
        )
    )
}

private suspend fun RoutingContext.respondError(page: Int, pageSize: Int, message: String, status: HttpStatusCode) {
    // The status is set before respond, so the error body is sent with 400 or 404.
    call.response.status(status)
    call.respond(
        BoPenggajianKasBonListResponse(
            success = false,
            message = message,
            total = 0,
            page = page,
            pageSize = pageSize,
            items = emptyList()
        )
    )
}
