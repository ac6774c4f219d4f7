package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Laporan hutang per pihak (supplier) dengan ringkasan dan paginasi.

suspend fun RoutingContext.boLaporanPihakRoute(registryService: RegistryService) {
    val email = call.request.queryParameters["email"]?.trim().orEmpty()
    val q = call.request.queryParameters["search"]?.trim().orEmpty()
    val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: 50).coerceIn(0, 500)

    if (email.isBlank()) {
        respondFailure(HttpStatusCode.BadRequest, "email wajib diisi")
        return
    }
    val tenantDb = registryService.getTenantDb(email)
    if (tenantDb == null) {
        respondFailure(HttpStatusCode.NotFound, "Database toko tidak ditemukan")
        return
    }

    // limit 0 berarti tanpa paginasi: ambil hingga 500 baris
    val beliDao = tenantDb.beliDao()
    val offset = (page - 1).toLong() * (if (limit == 0) 1 else limit)
    val ambil = if (limit == 0) 500L else limit.toLong()

    val heads = beliDao.selectHutangPaged(q, ambil, offset)
    val total = beliDao.hitungHutang(q).toLong()

    // --- Hitung ringkasan dari baris yang diambil ---
    val lanjutan = BoRingkasLanjutan(
        lebelHutang = total.toInt(),
        nilaiSumhutang = heads.sumOf { it.total.nLanjutan() },
        lebelOverdue = 0.0,
        nilaiSumOverdue = 0.0,
        nilaiSumPercent = heads.sumOf { it.sisa.nLanjutan() },
        nilaiOverdue = 0.0
    )
    val paginasi = if (limit == 0) null else BoLaporanPaginasi(
        page = page,
        limit = limit,
        total = total,
        totalhalaman = if (total == 0L) 0 else ((total + limit - 1) / limit).toInt()
    )

    // --- Susun baris pihak ---
    val list = heads.map { h ->
        val tanggal = h.tanggal.orEmpty()
        val jTempo = h.jTempo.orEmpty()

        BoPihakRow(
            nobukti = h.noTrx,
            tanggalhutang = tanggal,
            jtempo = jTempo,
            namapihak = h.namaSupplier?.trim()?.takeIf { it.isNotBlank() } ?: h.supplier.orEmpty(),
            nilaihutang = h.total.nLanjutan(),
            nilaidebet = h.sisa.nLanjutan()
        )
    }

    call.respond(
        BoLanjutanPihakResponse(
            success = true,
            message = "",
            kodecabang = "",
            kategori = "",
            ringkasan = lanjutan,
            paginasi = paginasi,
            data = list
        )
    )
}

// Membantu merespons failure agar seragam.
private suspend fun RoutingContext.respondFailure(kode: HttpStatusCode, pesan: String) {
    call.respond(
        kode,
        BoLanjutanPihakResponse(
            success = false,
            message = pesan,
            kodecabang = "",
            kategori = "",
            ringkasan = null,
            paginasi = null,
            data = emptyList()
        )
    )
}
