/*
 * Handles a request that hands a list of materials over to a production order (SPK). It decodes
 * the body, then checks the email, noSpk, the material list, the tenant database and that the
 * order is not voided, in that order, and answers each failure through gagal; only then does it
 * run all writes in one write transaction.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Serah bahan ke SPK: validasi payload dan SPK, lalu seluruh penulisan dijalankan dalam satu transaksi.
 */
internal suspend fun RoutingContext.handleSpkSerahBahan(registryService: RegistryService) {
    val req = bodySektor(call) { boSektorJson.decodeFromString<BoSektorSpkSerahBahanRequest>(it) } ?: run {
        call.respond(HttpStatusCode.BadRequest, BoSektorSimpanResponse(false, "Payload serah bahan tidak lengkap"))
        return
    }
    val email = call.emailSektor(req.email)
    if (email.isBlank()) return gagal(this, "email wajib diisi")
    val noSpk = req.noSpk.trim()
    if (noSpk.isEmpty()) return gagal(this, "noSpk wajib diisi")
    if (req.bahan.isEmpty()) return gagal(this, "Daftar bahan kosong")
    val db = registryService.tenant(email)
        ?: return gagal(this, "Database toko tidak ditemukan", HttpStatusCode.NotFound)

    val spk = db.productionOrderDao().selectByNoSpk(noSpk)
        ?: return gagal(this, "SPK $noSpk tidak ditemukan", HttpStatusCode.NotFound)
    if (spk.isDeleted != 0) return gagal(this, "SPK $noSpk sudah di-void")

    // Takes the clock time but at least rowVersion + 1, so the version always rises: rowVersion
    // 2000 with clock 1500 gives 2001.
    val versi = maxOf(System.currentTimeMillis(), spk.rowVersion + 1)
    val isSynced = RegistryService.isSyncedMasukHost(email)
    // A user id that is blank after cleaning falls back to "BO".
    val userId = req.userId.sektorBersih().ifBlank { "BO" }

    // Hasil non-null dari transaksi adalah pesan kegagalan
    val pesan = db.dalamTransaksiTulis(
        BoSektorRoutesInstallBoSektorRoutesClosure3x7x1(db, req, spk, versi, isSynced, noSpk, userId),
    )
    // The transaction's failure message is sent with the default 400 status.
    if (pesan != null) return gagal(this, pesan)

    call.respond(BoSektorSimpanResponse(true, "${req.bahan.size} bahan diserahkan ke SPK $noSpk", spk.id, noSpk))
}

/**
 * Defaults to 400 Bad Request, and the response always carries false.
 */
private suspend fun gagal(context: RoutingContext, message: String, http: HttpStatusCode = HttpStatusCode.BadRequest) =
    with(context) { call.respond(http, BoSektorSimpanResponse(false, message)) }
