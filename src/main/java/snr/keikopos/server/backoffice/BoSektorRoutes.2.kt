package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.typeInfo

import snr.keikopos.server.RegistryService

/** Daftar resep (head) toko; mendukung pencarian & pagination. */
internal suspend fun RoutingContext.boSektorResepList(registryService: RegistryService) {
    val email = call.emailSektor(null)
    val q = call.request.queryParameters["q"]?.trim().orEmpty()
    // A missing, non-numeric or below-1 page becomes 1, so the offset below cannot start before
    // the first row.
    val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    // Page size defaults to 50 and is clamped to 1..200, which caps the rows in one response.
    val pageSize = (call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50).coerceIn(1, 200)

    // Failure replies keep the success shape: flag false, total 0, echoing the clamped page and
    // pageSize.
    suspend fun gagal(message: String, http: HttpStatusCode) {
        call.response.status(http)
        call.respond(BoSektorResepListResponse(false, message, 0, page, pageSize, emptyList()), typeInfo<BoSektorResepListResponse>())
    }

    if (email.isBlank()) return gagal("email wajib diisi", HttpStatusCode.BadRequest)
    val db = registryService.tenant(email) ?: return gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)

    // Every head from id 0 up is loaded, then filtered and paged in memory, so total counts only
    // the matches.
    val semua = db.resepHeadDao().selectAfter(0L)
    val tersaring = semua.filter { r ->
        q.isBlank() ||
            r.noResep.contains(q, true) ||
            r.namaPasien.sektorBersih().contains(q, true) ||
            r.namaDokter.sektorBersih().contains(q, true) ||
            r.noTrxJual.sektorBersih().contains(q, true)
    }
    val total = tersaring.size
    // Offset example: page 3 with pageSize 50 starts at row 100. A negative product is clamped to
    // 0.
    val dari = ((page - 1) * pageSize).coerceAtLeast(0)
    // A page past the end returns an empty list with the real total, not an error.
    val items = if (dari >= tersaring.size) emptyList()
    else tersaring.subList(dari, minOf(dari + pageSize, tersaring.size))

    call.respond(
        BoSektorResepListResponse(
            true, "", total, page, pageSize,
            items.map { r ->
                BoSektorResepRow(
                    idServer = r.id, noResep = r.noResep,
                    tglResep = r.tglResep.sektorBersih(), namaDokter = r.namaDokter.sektorBersih(),
                    sipDokter = r.sipDokter.sektorBersih(), alamatDokter = r.alamatDokter.sektorBersih(),
                    namaPasien = r.namaPasien.sektorBersih(), umurPasien = r.umurPasien.sektorBersih(),
                    alamatPasien = r.alamatPasien.sektorBersih(), teleponPasien = r.teleponPasien.sektorBersih(),
                    status = r.status, iter = r.iter, maxIter = r.maxIter,
                    noTrxJual = r.noTrxJual.sektorBersih(), keterangan = r.keterangan.sektorBersih(),
                    isDeleted = r.isDeleted,
                )
            },
        ),
        typeInfo<BoSektorResepListResponse>(),
    )
}
