/*
 * Produces the sales-return report for a date range in the same shape as the purchase-return
 * report. Heads are fetched once by search and expanded range, narrowed in memory by exact
 * customer code and by the location of their detail lines, then paged in memory. The summary and
 * the page count cover all filtered notes, not just the returned page.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond
import snr.keikopos.server.RegistryService

/**
 * Handler laporan lanjutan retur jual.
 */
internal suspend fun RoutingContext.handleBoLaporanLanjutan(registryService: RegistryService) {
    val email = call.request.queryParameters["email"]?.trim().orEmpty()
    val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
    val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
    val search = call.request.queryParameters["search"]?.trim().orEmpty()
    // A missing or non-numeric page or limit falls back to 1 or 50. Parsed values are clamped to
    // at least 1 and to 0..500.
    val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val limit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(0, 500) ?: 50

    if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
        gagal(HttpStatusCode.BadRequest, "email, dari, dan sampai wajib diisi"); return
    }
    val tenantDb = registryService.getTenantDb(email)
        ?: run { gagal(HttpStatusCode.NotFound, "Database toko tidak ditemukan"); return }

    val dariLengkap = awalHariLanjutan(dari)
    val sampaiLengkap = akhirHariLanjutan(sampai)

    val customer = call.request.queryParameters["customer"]?.trim().orEmpty()
    val lokasi = call.request.queryParameters["lokasi"]?.trim().orEmpty()
    val returDao = tenantDb.returJualDao()

    // Filter search didorong ke DAO; customer exact di-handle post-filter.
    val headPaged = returDao.selectHeadPaged(
        q = search, fromDate = dariLengkap, toDate = sampaiLengkap,
        includeVoid = false, limit = 50000L, offset = 0
    ).filter { customer.isBlank() || it.customer == customer }

    // Filter lokasi per item detail; detail diambil per 500 no_trx.
    val filtered = if (lokasi.isBlank() || headPaged.isEmpty()) headPaged
    else {
        val noTrx = headPaged.map { it.noTrx }
        // Keeps a note when any of its non-deleted detail lines has exactly the requested lokasi.
        // Lookups go in batches of 500 note numbers.
        val valid = noTrx.chunked(500).flatMap { returDao.selectDetailsByNoTrxList(it) }
            .filter { it.isDeleted == 0 && (it.lokasi ?: "") == lokasi }
            .map { it.noTrx }.toSet()
        headPaged.filter { it.noTrx in valid }
    }

    val total = filtered.size.toLong()
    val rekap = filtered

    val pageRows = if (limit == 0) rekap else rekap.drop((page - 1) * limit).take(limit)

    // The remainder is always 0 here, and diskon is the sum of nominalPotong. Each value passes
    // through nLanjutan before it is summed.
    val ringkas = BoRingkasLanjutan(
        jumlahNota = total.toInt(),
        total = rekap.sumOf { nLanjutan(it.nominal) },
        tunai = rekap.sumOf { nLanjutan(it.tunai) },
        nonTunai = rekap.sumOf { nLanjutan(it.nonTunai) },
        sisa = 0.0,
        diskon = rekap.sumOf { nLanjutan(it.nominalPotong) }
    )
    val paginasi = if (limit == 0) null else BoLaporanPaginasi(page, limit, total, if (total == 0L) 0 else ((total + limit - 1) / limit).toInt())
    val rows = pageRows.map { r ->
        val noTrx = r.noTrx
        // Every row is reported with sisa 0 and lunas true. The party is the trimmed customer
        // name, or the customer code when the name is blank.
        BoReturLanjutanRow(
            noTrx, r.tanggal ?: "", r.namaCustomer?.trim().orEmpty().ifBlank { r.customer ?: "" },
            nLanjutan(r.nominal), r.noFakturPotong ?: "", nLanjutan(r.nominalPotong), 0.0, true
        )
    }

    call.respond(BoLanjutanReturResponse(true, "", dariLengkap, sampaiLengkap, ringkas, paginasi, rows))
}

private suspend fun RoutingContext.gagal(kode: HttpStatusCode, pesan: String) {
    call.response.status(kode)
    call.respond(BoLanjutanReturResponse(false, pesan, "", "", null, null, emptyList()))
}
