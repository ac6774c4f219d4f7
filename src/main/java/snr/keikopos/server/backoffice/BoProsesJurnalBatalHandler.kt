/*
 * Cancels automatic journals for a date range: it validates the email and both dates, resolves the
 * tenant database, expands the range into days, cancels inside one write transaction, and replies
 * with a count and the failed days.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/** Batalkan jurnal auto pada periode dari–sampai. */
internal suspend fun RoutingContext.boProsesJurnalBatalHandler(registryService: RegistryService) {
    // If bodyJurnal yields null, a default request is used, so the checks below report the missing
    // fields.
    val req = bodyJurnal(call) { boProsesJurnalJson.decodeFromString<BoProsesJurnalBatalRequest>(it) }
        ?: BoProsesJurnalBatalRequest()
    val email = emailJurnal(call, req.email)
    // Keeps at most ten characters, the length of yyyy-MM-dd.
    val dari = req.dari.trim().take(10)
    val sampai = req.sampai.trim().take(10)
    if (email.isBlank()) {
        gagal("email wajib diisi")
        return
    }
    if (pjTanggal10(dari) == null || pjTanggal10(sampai) == null) {
        gagal("periode dari–sampai wajib diisi (yyyy-MM-dd)")
        return
    }
    val db = registryService.tenant(email) ?: run {
        gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
        return
    }
    val hariList = pjHariPeriode(dari, sampai)
    // An empty day list is treated as a reversed range.
    if (hariList.isEmpty()) {
        gagal("Periode tidak sah (dari > sampai)")
        return
    }

    // Hasil: jumlah jurnal dibatalkan dan daftar hari yang gagal
    val (dibatalkan, gagalHari) = db.dalamTransaksiTulis(
        BoProsesJurnalRoutesInstallBoProsesJurnalRoutesHasilClosure1x4x1(hariList, db)
    )

    // Zero cancellations with no failed days means there was nothing to cancel; success in the
    // response depends only on gagalHari being empty.
    val pesan = when {
        dibatalkan == 0 && gagalHari.isEmpty() ->
            "Tidak ada jurnal auto pada $dari s/d $sampai — tidak ada yang perlu dibatalkan."
        dibatalkan == 0 ->
            "Tidak ada jurnal auto yang dibatalkan pada $dari s/d $sampai"
        else ->
            "Jurnal auto $dari s/d $sampai dibatalkan: $dibatalkan jurnal. Tekan Proses untuk membentuk ulang."
    }
    call.respond(BoProsesJurnalBatalResponse(
        gagalHari.isEmpty(),
        pesan,
        dibatalkan,
        gagalHari,
    ))
}

private suspend fun RoutingContext.gagal(
    message: String,
    status: HttpStatusCode = HttpStatusCode.BadRequest,
) {
    // The status is set first because respond sends with the current status.
    call.response.status(status)
    call.respond(BoProsesJurnalBatalResponse(false, message))
}
