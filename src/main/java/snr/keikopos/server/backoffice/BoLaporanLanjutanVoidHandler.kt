/*
 * Answers the back-office void report. It reads and checks the query parameters, then finds the
 * tenant database by email. It counts void sales as the difference between two head counts, and
 * loads the void heads only when that difference is above zero. It pages them in memory and
 * responds with a summary, paging data and rows. The summary always covers every void row, not
 * just the current page.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Handler laporan Void untuk Back Office.
 * Memakai [snr.keikopos.db.dao.JualDao.selectHeadPagedVoid] + filter isDeleted==1.
 */
suspend fun RoutingContext.laporanVoid(registryService: RegistryService) {
    val email = call.request.queryParameters["email"]?.trim().orEmpty()
    val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
    val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
    val search = call.request.queryParameters["search"]?.trim().orEmpty()
    // A missing, non-numeric, zero or negative page becomes 1.
    val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    // The limit defaults to 50 and is clamped to 0..500. A limit of 0 returns every row and leaves
    // paginasi null.
    val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: 50).coerceIn(0, 500)

    // Every error response carries empty dari and sampai, a null summary and no rows.
    if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            BoLanjutanVoidResponse(
                success = false,
                message = "email, dari, dan sampai wajib diisi",
                dari = "",
                sampai = "",
                ringkasan = null,
                paginasi = null,
                rows = emptyList(),
            ),
        )
        return
    }

    val db = registryService.getTenantDb(email)
    if (db == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(
            BoLanjutanVoidResponse(
                success = false,
                message = "Database toko tidak ditemukan",
                dari = "",
                sampai = "",
                ringkasan = null,
                paginasi = null,
                rows = emptyList(),
            ),
        )
        return
    }

    // These widened bounds drive both queries and are echoed back in the success response.
    val (dariLengkap, sampaiLengkap) = awalHariLanjutan(dari) to akhirHariLanjutan(sampai)
    val jualDao = db.jualDao()

    val totalSemuaSql = jualDao.countHeadFilteredVoid(
        search = search,
        dari = dariLengkap,
        sampai = sampaiLengkap,
        includeVoid = true,
    )
    val totalTanpaVoidSql = jualDao.countHeadFilteredVoid(
        search = search,
        dari = dariLengkap,
        sampai = sampaiLengkap,
        includeVoid = false,
    )
    // The clamp keeps a mismatch between the two counts from going negative. For example, 120
    // minus 100 gives 20 voids.
    val totalVoidSql = (totalSemuaSql - totalTanpaVoidSql).coerceAtLeast(0)

    // A zero difference skips loading rows altogether.
    val rowsVoid = if (totalVoidSql == 0L) {
        emptyList()
    } else {
        // All matching heads are fetched with no SQL limit. Only isDeleted == 1 is kept, so totals
        // and paging use this filtered list.
        jualDao.selectHeadPagedVoid(
            search = search,
            dari = dariLengkap,
            sampai = sampaiLengkap,
            includeVoid = true,
            limit = Int.MAX_VALUE.toLong(),
            offset = 0,
        ).filter { it.isDeleted == 1 }
    }

    val totalRows = rowsVoid.size.toLong()
    // For page 3 with limit 50, this drops 100 rows and takes 50. A page past the end yields an
    // empty list.
    val paged = if (limit == 0) rowsVoid else rowsVoid.drop((page - 1) * limit).take(limit)

    // tunai, nonTunai and diskon are fixed at zero for voids.
    val lanjutan = BoRingkasLanjutan(
        jumlahNota = rowsVoid.size,
        total = rowsVoid.sumOf { it.total },
        tunai = 0.0,
        nonTunai = 0.0,
        sisa = rowsVoid.sumOf { it.sisa.nLanjutan() },
        diskon = 0.0,
    )

    // Ceiling division: 101 rows with limit 50 gives (101+49)/50 = 3 pages.
    val paginasi = if (limit == 0) null else BoLaporanPaginasi(
        halaman = page,
        limit = limit,
        totalBaris = totalRows,
        totalHalaman = if (totalRows == 0L) 0 else ((totalRows + limit - 1) / limit).toInt(),
    )

    call.respond(
        BoLanjutanVoidResponse(
            success = true,
            message = "",
            dari = dariLengkap,
            sampai = sampaiLengkap,
            ringkasan = lanjutan,
            paginasi = paginasi,
            rows = paged.map { r ->
                BoVoidRow(
                    noTrx = r.noTrx,
                    tanggal = r.tanggal ?: "",
                    customer = r.namaCustomer?.trim()?.ifBlank { "Umum" } ?: "Umum",
                    user = r.userId?.trim()?.ifBlank { "(admin)" } ?: "(admin)",
                    total = r.total,
                    sisa = r.sisa.nLanjutan(),
                )
            },
        ),
    )
}
