/*
 * Returns one page of journal headers in a date range, each with debit and credit totals from its
 * detail lines. The handler checks the email and the period, then finds the store database for
 * that email. When termasukHapus is on, it filters, sorts and pages selectRiwayatHeadList in
 * memory; otherwise the DAO does the paging and counting. Errors are sent through
 * respondGagalRiwayat.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.server.RegistryService

/** GET — jurnal umum periode untuk halaman riwayat (ada info soft delete). */
internal suspend fun RoutingContext.handleBoJurnalUmumRiwayat(registryService: RegistryService) {
    val email = emailPbDariCall(call)
    // A longer value is cut to its first ten characters, the yyyy-MM-dd part.
    val dari = call.request.queryParameters["dari"]?.trim()?.take(10).orEmpty()
    val sampai = call.request.queryParameters["sampai"]?.trim()?.take(10).orEmpty()
    val cari = call.request.queryParameters["cari"]?.trim().orEmpty()
    // A missing or non-numeric value gives 50, 0 becomes 1 and 900 becomes 500.
    val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 500)
    val offset = (call.request.queryParameters["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
    // Only the exact value "0" turns this off; a missing value or any other value leaves it on.
    val termasukHapus = call.request.queryParameters["termasukHapus"] != "0"
    if (email.isBlank()) {
        respondGagalRiwayat("email wajib diisi", HttpStatusCode.BadRequest)
        return
    }
    if (juTanggal10(dari) == null || juTanggal10(sampai) == null) {
        respondGagalRiwayat("periode dari–sampai wajib diisi (yyyy-MM-dd)", HttpStatusCode.BadRequest)
        return
    }
    val db = tenant(registryService, email) ?: run {
        respondGagalRiwayat("Database toko tidak ditemukan", HttpStatusCode.NotFound)
        return
    }
    // Dates are compared as strings, and a time-stamped tanggal on the last day sorts after the
    // bare date. Adding 23:59:59 keeps those rows inside the range.
    val sampaiAkhir = "$sampai 23:59:59"
    val heads = if (termasukHapus) {
        db.jurnalHeadDao().selectRiwayatHeadList()
            .filter { it.tanggal >= dari && it.tanggal <= sampaiAkhir }
            .filter { cari.isBlank() || it.noTrx.contains(cari, true) || it.keterangan.contains(cari, true) }
            .sortedWith(compareByDescending<JurnalHeadEntity> { it.tanggal }.thenBy { it.id })
            .drop(offset)
            .take(limit)
    } else {
        db.jurnalHeadDao().selectPaged(cari, dari, sampaiAkhir, limit, offset)
    }
    // Counts every match before paging, so the client can work out how many pages there are.
    val total = if (termasukHapus) {
        db.jurnalHeadDao().selectRiwayatHeadList()
            .filter { it.tanggal >= dari && it.tanggal <= sampaiAkhir }
            .count { cari.isBlank() || it.noTrx.contains(cari, true) || it.keterangan.contains(cari, true) }
    } else {
        db.jurnalHeadDao().countFiltered(cari, dari, sampaiAkhir)
    }
    val detailPerHead = if (heads.isEmpty()) {
        emptyMap()
    } else {
        // One query loads the details for all heads on the page. Deleted lines are dropped, so a
        // head with no remaining lines gets zero totals.
        db.jurnalDetailDao().selectDetailsByHeadIds(heads.map { it.id }).filter { it.isDeleted == 0 }.groupBy { it.headId }
    }
    val rows = heads.map { h ->
        val ds = detailPerHead[h.id].orEmpty()
        BoJurnalUmumRiwayatRow(
            id = h.id,
            noTrx = h.noTrx,
            tanggal = h.tanggal,
            jenisTrx = h.jenisTrx,
            nominal = h.nominal,
            keterangan = h.keterangan,
            isAuto = h.isAuto,
            isDeleted = h.isDeleted,
            totalDebet = ds.sumOf { it.debet },
            totalKredit = ds.sumOf { it.kredit },
            jumlahBaris = ds.size,
        )
    }
    call.respond(
        BoJurnalUmumRiwayatResponse(
            success = true,
            dari = dari,
            sampai = sampai,
            cari = cari,
            offset = offset,
            limit = limit,
            total = total,
            rows = rows,
        ),
    )
}

private suspend fun RoutingContext.respondGagalRiwayat(message: String, status: HttpStatusCode) {
    // The status is set before respond, so the error body goes out as 400 or 404.
    call.response.status(status)
    call.respond(
        BoJurnalUmumRiwayatResponse(
            success = false,
            message = message,
        ),
    )
}
