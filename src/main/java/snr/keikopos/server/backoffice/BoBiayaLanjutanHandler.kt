/*
 * Serves a back-office report of one tenant's active operational costs within a date range. The
 * handler checks the query, finds the tenant database and widens the dates to full-day bounds,
 * then loads up to 50000 matching rows in one DAO call. Totals and paging come from that one list,
 * and every failure answers through respondGagal with the same response shape.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal suspend fun RoutingContext.boBiayaLanjutanHandler(registryService: RegistryService) {
    val email = call.request.queryParameters["email"]?.trim().orEmpty()
    val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
    val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
    val search = call.request.queryParameters["search"]?.trim().orEmpty()
    // A missing, non-numeric or sub-1 page becomes 1; limit is clamped to 0..500, and 0 turns
    // paging off.
    val page = maxOf(call.request.queryParameters["page"]?.toIntOrNull() ?: 1, 1)
    val limit =
        (call.request.queryParameters["limit"]?.toIntOrNull() ?: 50).coerceIn(0, 500)

    if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
        respondGagal(HttpStatusCode.BadRequest, "email, dari, dan sampai wajib diisi")
        return
    }
    val database = registryService.getTenantDb(email)
    if (database == null) {
        respondGagal(HttpStatusCode.NotFound, "Database toko tidak ditemukan")
        return
    }

    val dariLengkap = awalHariLanjutan(dari)
    val sampaiLengkap = akhirHariLanjutan(sampai)

    val lokasi = call.request.queryParameters["lokasi"]?.trim().orEmpty()
    val biayaDao = database.biayaOperasionalDao()
    // Fetch everything in range at once; location filtering and paging happen in memory.
    val runningDesc = biayaDao.selectPagedAktif(
        search,
        dariLengkap,
        sampaiLengkap,
        50000L,
        0L
    )

    // A blank lokasi keeps every row; a row with a null location never matches a non-blank lokasi.
    val semuaDao = runningDesc.filter { lokasi.isBlank() || (it.lokasi ?: "") == lokasi }
    val total = semuaDao.size.toLong()

    // For example, page 3 with limit 50 skips 100 rows and returns the next 50.
    val rowsDao = if (limit == 0) semuaDao else semuaDao.drop((page - 1) * limit).take(limit)
    // The display name falls back to kodeBiaya when namaBiaya is null or blank.
    val rows = rowsDao.map { b ->
        val namaTampil = b.namaBiaya?.trim()?.takeIf { it.isNotBlank() }
            ?: b.kodeBiaya.orEmpty()
        BoBiayaRow(
            b.noTrx,
            b.tanggal.orEmpty(),
            namaTampil,
            nLanjutan(b.jumlah),
            nLanjutan(b.tunai),
            nLanjutan(b.nonTunai),
            b.keterangan.orEmpty()
        )
    }

    // The summary covers all filtered rows, not just the current page; the last two amounts are
    // always 0.0.
    val lanjutan = BoRingkasLanjutan(
        semuaDao.size,
        semuaDao.sumOf { nLanjutan(it.jumlah) },
        semuaDao.sumOf { nLanjutan(it.tunai) },
        semuaDao.sumOf { nLanjutan(it.nonTunai) },
        0.0,
        0.0
    )
    // Pages use ceiling division: total 101 with limit 50 gives (101 + 49) / 50 = 3.
    val paginasi = if (limit == 0) {
        null
    } else {
        BoLaporanPaginasi(
            page,
            limit,
            total,
            if (total == 0L) 0 else ((total + limit - 1) / limit).toInt()
        )
    }

    call.respond(
        BoLanjutanBiayaResponse(
            true,
            "",
            dariLengkap,
            sampaiLengkap,
            lanjutan,
            paginasi,
            rows
        )
    )
}

/**
 * The status is set before responding, so the error body is sent with that status, a null summary
 * and no rows.
 */
private suspend fun RoutingContext.respondGagal(kode: HttpStatusCode, pesan: String) {
    call.response.status(kode)
    call.respond(BoLanjutanBiayaResponse(false, pesan, "", "", null, null, emptyList()))
}
