package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.decodeFromString
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

private suspend fun RoutingContext.bayarSektor(registryService: RegistryService) {
    val body = call.bodySektor { boSektorJson.decodeFromString<BoSektorSpkAksiRequest>(it) }
    if (body == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(BoSektorSimpanResponse(false, "Body bayar tidak valid"))
        return
    }
    val email = call.emailSektor(body.email)
    if (email.isBlank()) { gagal("email wajib diisi"); return }
    val noSpk = body.noSpk.trim()
    if (noSpk.isEmpty()) { gagal("noSpk wajib diisi"); return }
    if (body.jumlah <= 0.0) { gagal("Jumlah bayar harus lebih dari 0"); return }

    val db = registryService.tenant(email) ?: run {
        gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
        return
    }
    val spk = db.productionOrderDao().selectByNoSpk(noSpk) ?: run {
        gagal("SPK $noSpk tidak ditemukan", HttpStatusCode.NotFound)
        return
    }
    // Voided SPKs are rejected before any write, so payments attach only to live TITIP orders.
    if (spk.isDeleted != 0) { gagal("SPK $noSpk sudah di-void"); return }
    if (spk.tipeProduksi != "TITIP") { gagal("Bayar jasa hanya untuk SPK TITIP"); return }

    // A missing or blank jenis is recorded as CICILAN.
    val jenis = body.jenis.sektorBersih().ifBlank { "CICILAN" }.uppercase()
    // Withholding applies only to non-DP payments and is clamped to 0..jumlah, so net paid never
    // goes negative.
    val pph = if (jenis == "DP") 0.0 else body.pph23.coerceIn(0.0, body.jumlah)
    // The version is at least one above the stored rowVersion even if the clock is behind, so a
    // write never reuses or lowers the version.
    val versi = maxOf(System.currentTimeMillis(), spk.rowVersion + 1)
    val synced = RegistryService.isSyncedMasukHost(email)
    val buatOleh = body.userId.sektorBersih().ifBlank { "BO" }
    val tanggal = body.tanggal ?: System.currentTimeMillis()
    // A client-supplied payment id is kept; a new UUID is made only when it is blank.
    val bayarId = body.idPembayaran.sektorBersih().ifBlank { sektorUuid() }

    // null on success, otherwise the error message to report
    val error = db.dalamTransaksiTulis(
        BoSektorRoutesInstallBoSektorRoutesPesanClosure3x10x1(
            db, bayarId, noSpk, tanggal, body.jumlah, pph, body, jenis, buatOleh, versi, synced, spk,
        ),
    )
    if (error != null) gagal(error)
    else call.respond(BoSektorSimpanResponse(true, "Bayar $jenis ${body.jumlah.toLong()} untuk SPK $noSpk", spk.id, noSpk))
}

/**
 * Defaults to 400; callers pass 404 when the tenant or SPK is absent.
 */
private suspend fun RoutingContext.gagal(message: String, http: HttpStatusCode = HttpStatusCode.BadRequest) {
    call.response.status(http)
    call.respond(BoSektorSimpanResponse(false, message))
}
