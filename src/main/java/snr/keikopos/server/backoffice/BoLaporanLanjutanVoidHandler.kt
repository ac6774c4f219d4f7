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
    val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: 50).coerceIn(0, 500)

    if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            BoLanjutanVoidResponse(
                ok = false,
                message = "email, dari, dan sampai wajib diisi",
                dari = "",
                sampai = "",
                ringkasan = null,
                paginasi = null,
                data = emptyList(),
            ),
        )
        return
    }

    val db = registryService.getTenantDb(email)
    if (db == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(
            BoLanjutanVoidResponse(
                ok = false,
                message = "Database toko tidak ditemukan",
                dari = "",
                sampai = "",
                ringkasan = null,
                paginasi = null,
                data = emptyList(),
            ),
        )
        return
    }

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
    val totalVoidSql = (totalSemuaSql - totalTanpaVoidSql).coerceAtLeast(0)

    val rowsVoid = if (totalVoidSql == 0L) {
        emptyList()
    } else {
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
    val paged = if (limit == 0) rowsVoid else rowsVoid.drop((page - 1) * limit).take(limit)

    val lanjutan = BoRingkasLanjutan(
        jumlahTrx = rowsVoid.size,
        totalPenjualan = rowsVoid.sumOf { it.total },
        totalDiskon = 0.0,
        totalPajak = 0.0,
        totalBayar = rowsVoid.sumOf { it.sisa.nLanjutan() },
        totalHpp = 0.0,
    )

    val paginasi = if (limit == 0) null else BoLaporanPaginasi(
        page = page,
        limit = limit,
        totalRows = totalRows,
        totalPages = if (totalRows == 0L) 0 else ((totalRows + limit - 1) / limit).toInt(),
    )

    call.respond(
        BoLanjutanVoidResponse(
            ok = true,
            message = "",
            dari = dariLengkap,
            sampai = sampaiLengkap,
            ringkasan = lanjutan,
            paginasi = paginasi,
            data = paged.map { r ->
                BoVoidRow(
                    noTrx = r.noTrx,
                    tanggal = r.tanggal ?: "",
                    namaCustomer = r.namaCustomer?.trim()?.ifBlank { "Umum" } ?: "Umum",
                    userId = r.userId?.trim()?.ifBlank { "(admin)" } ?: "(admin)",
                    total = r.total,
                    sisa = r.sisa.nLanjutan(),
                )
            },
        ),
    )
}
