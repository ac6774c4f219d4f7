/*
 * Serves one general-journal entry to the back office. It checks the email and noTrx inputs, finds
 * the store's tenant database, loads the header by transaction number, then loads every detail
 * line for that header id. Each failure goes through gagal and is followed by an immediate return,
 * so only one response is ever sent.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// ═══════════════════════════════════════════════════════════════
// Detail Jurnal Umum.
//
// Header (1)  : meta jurnal — tanggal, jenis_trx, nominal,
//               keterangan, source.
// Detail (N)  : semua baris, termasuk yang void. D/K per baris.
// Total       : TOTAL DEBET / TOTAL KREDIT hanya dari baris is_deleted=0.
// ═══════════════════════════════════════════════════════════════
suspend fun RoutingContext.jurnalUmumDetail(registryService: RegistryService) {
    val email = emailPbDariCall(call)
    // A missing noTrx parameter becomes an empty string, so the blank check below rejects it with
    // 400.
    val noTrx = (call.parameters["noTrx"] ?: "").trim()

    if (email.isBlank()) { gagal("email wajib diisi", HttpStatusCode.BadRequest); return }
    if (noTrx.isBlank()) { gagal("noTrx wajib diisi", HttpStatusCode.BadRequest); return }

    // A null tenant means no database was found for this email, so the request ends with 404.
    val db = tenant(registryService, email) ?: run {
        gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound); return
    }

    val head = db.jurnalHeadDao().selectHeadByNoTrx(noTrx) ?: run {
        gagal("Jurnal $noTrx tidak ditemukan", HttpStatusCode.NotFound); return
    }

    val details = db.jurnalDetailDao().selectDetailsByHeadIdTermasukVoid(head.id).map {
        BoJurnalUmumDetailDto(
            id = it.id, idx = it.idx,
            kodeAkun = it.kodeAkun, namaAkun = it.namaAkun,
            debet = it.debet, kredit = it.kredit, keterangan = it.keterangan,
            isDeleted = it.isDeleted,
        )
    }
    // Example: lines with debet 100 (isDeleted 0) and debet 50 (isDeleted 1) give totalDebet 100,
    // yet both lines stay in details.
    val detailAktif = details.filter { it.isDeleted == 0 }

    call.respond(BoJurnalUmumDetailResponse(
        success = true,
        head = BoJurnalUmumHeadDto(
            id = head.id, noTrx = head.noTrx, tanggal = head.tanggal,
            jenisTrx = head.jenisTrx, nominal = head.nominal, keterangan = head.keterangan,
            sourceTable = head.sourceTable, sourceId = head.sourceId,
            isPosted = head.isPosted, isAuto = head.isAuto, isDeleted = head.isDeleted,
            userId = head.userId, rowVersion = head.rowVersion,
        ),
        details = details,
        totalDebet = detailAktif.sumOf { it.debet },
        totalKredit = detailAktif.sumOf { it.kredit },
    ))
}

private suspend fun RoutingContext.gagal(message: String, status: HttpStatusCode) {
    // The status is set before respond, so the error body goes out with that code instead of the
    // default.
    call.response.status(status)
    call.respond(BoJurnalUmumDetailResponse(success = false, message = message))
}
