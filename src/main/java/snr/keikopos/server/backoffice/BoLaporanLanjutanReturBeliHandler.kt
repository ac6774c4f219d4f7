/*
 * Produces the purchase-return report for a date range. Heads are fetched once, up to 50,000 with
 * voids excluded, by search and expanded range. They are then narrowed in memory by exact supplier
 * code and, when lokasi is given, by the location of their detail lines. Paging slices the
 * narrowed list, but the summary always covers every filtered note, and the response echoes the
 * expanded range bounds.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Handler laporan Lanjutan Retur Beli untuk backoffice.
 *
 * Parameter query: email, dari, sampai (wajib), search, page, limit, supplier, lokasi.
 *
 * Catatan:
 * - filter tambahan lokasi dipakai untuk memilih nota yang memang menyentuh lokasi tersebut
 */
suspend fun RoutingContext.handleLaporanLanjutan(
    registryService: RegistryService
) {
    val email = call.request.queryParameters["email"]?.trim().orEmpty()
    val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
    val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
    val search = call.request.queryParameters["search"]?.trim().orEmpty()
    val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    // limit is clamped to 0..500. A limit of 0 turns paging off: every filtered row is returned
    // and paginasi is null.
    val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: 50).coerceIn(0, 500)

    val supplier = call.request.queryParameters["supplier"]?.trim().orEmpty()
    val lokasi = call.request.queryParameters["lokasi"]?.trim().orEmpty()

    if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
        gagal(HttpStatusCode.BadRequest, "email, dari, dan sampai wajib diisi")
        return
    }

    val tenantDb = registryService.getTenantDb(email)
    if (tenantDb == null) {
        gagal(HttpStatusCode.NotFound, "Database toko tidak ditemukan")
        return
    }

    val dariFull = awalHariLanjutan(dari)
    val sampaiFull = akhirHariLanjutan(sampai)
    val maxFetch = 50_000L
    val offsetFetch = 0L

    val returDao = tenantDb.returBeliDao()
    val semuaHeadDao = returDao.selectHeadPaged(
        q = search,
        fromDate = dariFull,
        toDate = sampaiFull,
        includeVoid = false,
        limit = maxFetch,
        offset = offsetFetch
    ).filter { row ->
        supplier.isBlank() || row.supplier == supplier
    }

    // A note passes when at least one of its non-deleted detail lines has exactly this lokasi. A
    // detail with a null location never matches, because lokasi is non-blank in this branch.
    val filteredDao = if (lokasi.isBlank() || semuaHeadDao.isEmpty()) {
        semuaHeadDao
    } else {
        val noTrxList = semuaHeadDao.map { it.noTrx }
        // Details are requested in batches of 500 note numbers, so each query's list stays
        // bounded.
        val allDetails = noTrxList.chunked(500).flatMap { chunk ->
            returDao.selectDetailsByNoTrxList(chunk)
        }
        val allowedNoTrx = allDetails
            .filter { it.isDeleted == 0 && (it.lokasi ?: "") == lokasi }
            .map { it.noTrx }
            .toSet()
        semuaHeadDao.filter { it.noTrx in allowedNoTrx }
    }

    val total = filteredDao.size.toLong()

    val pagedDao = if (limit == 0) {
        filteredDao
    } else {
        // For example, page 2 with limit 50 skips 50 rows. A page past the end returns no rows but
        // still the full summary.
        val fromIndex = (page - 1) * limit
        filteredDao.drop(fromIndex).take(limit)
    }

    val items = pagedDao.map { row ->
        val sisaNota = row.sisa.nLanjutan()
        // The party is the trimmed supplier name, then the supplier code, then an empty string. A
        // note counts as lunas when its normalized remainder is zero or less.
        BoReturLanjutanRow(
            noTrx = row.noTrx,
            tanggal = row.tanggal ?: "",
            pihak = row.namaSupplier?.trim()?.takeIf { it.isNotBlank() } ?: row.supplier ?: "",
            nominal = row.total.nLanjutan(),
            noFakturPotong = row.noFakturPotong ?: "",
            nominalPotong = row.nominalPotong.nLanjutan(),
            sisa = sisaNota,
            lunas = sisaNota <= 0.0
        )
    }

    // Rounds up: 101 rows at limit 50 give 3 pages. The value is 0 when paging is off or nothing
    // matched.
    val totalHal = if (limit == 0 || total == 0L) 0 else ((total + limit - 1) / limit).toInt()

    call.respond(
        BoLanjutanReturResponse(
            success = true,
            message = "",
            dari = dariFull,
            sampai = sampaiFull,
            ringkasan = BoRingkasLanjutan(
                jumlahNota = total.toInt(),
                total = filteredDao.sumOf { it.total.nLanjutan() },
                tunai = filteredDao.sumOf { it.tunai.nLanjutan() },
                nonTunai = filteredDao.sumOf { it.nonTunai.nLanjutan() },
                sisa = filteredDao.sumOf { it.sisa.nLanjutan() },
                diskon = 0.0
            ),
            paginasi = if (limit == 0) null else BoLaporanPaginasi(
                halaman = page,
                limit = limit,
                totalBaris = total,
                totalHalaman = totalHal
            ),
            rows = items
        )
    )
}

/**
 * Sets the status first, so the failure body, with a null summary and no rows, is sent with it.
 */
private suspend fun RoutingContext.gagal(status: HttpStatusCode, pesan: String) {
    call.response.status(status)
    call.respond(
        BoLanjutanReturResponse(
            success = false,
            message = pesan,
            dari = "",
            sampai = "",
            ringkasan = null,
            paginasi = null,
            rows = emptyList()
        )
    )
}
