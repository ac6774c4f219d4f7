/*
 * Handles a request to save the material list of a production order (SPK). It parses the body,
 * then checks the email, the SPK number, the tenant database and the SPK row in that order, ending
 * with `gagal` at the first failure. Once all checks pass, the write runs inside one transaction
 * and the handler answers with a success message.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/** Menyimpan daftar bahan SPK; SPK yang sudah di-void ditolak. */
suspend fun RoutingContext.boSektorSpkSerahBahan(registryService: RegistryService) {
    val req = bodySektor(call) { boSektorJson.decodeFromString<BoSektorSpkSerahBahanRequest>(it) }
    // A body that could not be read yields null and a 400 reply.
    if (req == null) {
        gagal("Payload bahan tidak lengkap")
        return
    }
    val email = emailSektor(call, req.email)
    if (email.isBlank()) {
        gagal("email wajib diisi")
        return
    }
    val noSpk = sektorBersih(req.noSpk)
    if (noSpk.isEmpty()) {
        gagal("noSpk wajib diisi")
        return
    }
    val db = tenant(registryService, email)
    if (db == null) {
        gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
        return
    }
    val spk = db.productionOrderDao().selectByNoSpk(noSpk)
    if (spk == null) {
        gagal("SPK $noSpk tidak ditemukan", HttpStatusCode.NotFound)
        return
    }
    // Any nonzero `isDeleted` counts as voided.
    if (spk.isDeleted != 0) {
        gagal("SPK $noSpk sudah di-void")
        return
    }
    // The new version always exceeds the stored one, even if the clock lags: with rowVersion 2000
    // and clock 1500, versi is 2001.
    val versi = maxOf(System.currentTimeMillis(), spk.rowVersion + 1L)
    val isSynced = RegistryService.isSyncedMasukHost(email)
    val userId = sektorBersih(req.userId).ifBlank { "BO" }
    // Menghasilkan pesan galat, atau null bila semua bahan tersimpan
    val pesan =
        db.dalamTransaksiTulis(
            BoSektorRoutesInstallBoSektorRoutesPesanClosure3x6x1(req, db, noSpk, spk, versi, isSynced, userId),
        )
    // A non-null message means the write reported an error.
    if (pesan != null) {
        gagal(pesan)
        return
    }
    call.respond(
        BoSektorSimpanResponse(
            success = true,
            message = "${req.bahan.size} bahan SPK $noSpk tersimpan",
            id = spk.id,
            nomor = noSpk,
        ),
    )
}

/**
 * Sets the status first, then replies, with 400 as the default.
 */
private suspend fun RoutingContext.gagal(
    message: String,
    http: HttpStatusCode = HttpStatusCode.BadRequest,
) {
    call.response.status(http)
    call.respond(BoSektorSimpanResponse(false, message))
}
