package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Endpoint baca daftar "Sektor Servis". Hanya `GET`, tanpa mutasi.
 */

private suspend fun RoutingContext.gagal(page: Int, pageSize: Int, message: String, http: HttpStatusCode) {
    call.response.status(http)
    call.respond(BoSektorServisListResponse(success = false, message = message, total = 0, page = page, pageSize = pageSize, list = emptyList()))
}

internal suspend fun RoutingContext.boSektorServisList(registryService: RegistryService) {
    val email = emailSektor(call, null)
    val q = call.request.queryParameters["q"]?.trim().orEmpty()
    val status = call.request.queryParameters["status"]?.trim().orEmpty()
    val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50

    if (email.isBlank()) { gagal(page, pageSize, "email wajib diisi", HttpStatusCode.BadRequest); return }
    val db = tenant(registryService, email) ?: run {
        gagal(page, pageSize, "Database toko tidak ditemukan", HttpStatusCode.NotFound); return
    }

    val semua = db.serviceTicketDao().selectRiwayat()
    val deviceById = db.deviceCustomerDao().selectAll().associateBy { it.id }
    val pelangganByKode = db.customerDao().selectAllList().associateBy { it.kode }

    val tersaring = semua.filter { t ->
        if (status.isNotBlank() && !t.status.equals(status, ignoreCase = true)) return@filter false
        if (q.isBlank()) return@filter true
        val d = deviceById[t.deviceId]
        t.noTicket.contains(q, ignoreCase = true) ||
            sektorBersih(t.catatan).contains(q, ignoreCase = true) ||
            sektorBersih(t.teknisi).contains(q, ignoreCase = true) ||
            (d != null && (
                sektorBersih(d.merek).contains(q, ignoreCase = true) ||
                sektorBersih(d.model).contains(q, ignoreCase = true) ||
                sektorBersih(d.serialNumber).contains(q, ignoreCase = true) ||
                sektorBersih(d.noPolisi).contains(q, ignoreCase = true) ||
                pelangganByKode[d.customerKode]?.nama?.contains(q, ignoreCase = true) == true
            ))
    }

    val total = tersaring.size
    val dari = ((page - 1) * pageSize).coerceAtLeast(0)
    val halaman = if (dari >= tersaring.size) emptyList()
        else tersaring.subList(dari, minOf(dari + pageSize, tersaring.size))

    val list = halaman.map { t ->
        val d = deviceById[t.deviceId]
        BoSektorServisRow(
            id = t.id, noTicket = t.noTicket, deviceId = sektorBersih(t.deviceId),
            namaPelanggan = d?.let { pelangganByKode[it.customerKode]?.nama }.orEmpty(),
            deviceName = listOfNotNull(d?.merek?.ifBlank { null }, d?.model?.ifBlank { null })
                .joinToString(" ").ifBlank { sektorBersih(d?.tipeDevice) },
            noPolisi = sektorBersih(d?.noPolisi),
            status = t.status,
            estimasiBiaya = t.estimasiBiaya ?: 0.0,
            estimasiSelesai = sektorBersih(t.estimasiSelesai),
            totalPart = t.totalPart, totalJasa = t.totalJasa, totalBiaya = t.totalBiaya,
            teknisi = sektorBersih(t.teknisi), catatan = sektorBersih(t.catatan),
            tglMasuk = sektorBersih(t.tglMasuk), tglSelesai = sektorBersih(t.tglSelesai),
            noTrx = sektorBersih(t.noTrx), mekanikId = sektorBersih(t.mekanikId),
            isDeleted = t.isDeleted,
        )
    }
    call.respond(BoSektorServisListResponse(success = true, message = "", total = total, page = page, pageSize = pageSize, list = list))
}
