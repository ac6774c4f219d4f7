/*
 * Handles a back-office request that receives a sector's output for an SPK. It validates the body,
 * finds the store database from the email, loads the SPK and checks that it may be received. It
 * then writes the results in one write transaction and replies with a BoSektorSimpanResponse.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis
import snr.keikopos.util.DateTimeUtils

/**
 * Terima hasil keluar sektor untuk SPK (per tahap).
 */
internal suspend fun RoutingContext.terimaSpk(registryService: RegistryService) {
    // Callers must return right after calling this, or the handler would go on and respond twice.
    suspend fun gagal(message: String, http: HttpStatusCode = HttpStatusCode.BadRequest) {
        call.respond(http, BoSektorSimpanResponse(false, message))
    }

    val body = bodySektor<BoSektorSpkAksiRequest>(call) {
        boSektorJson.decodeFromString(BoSektorSpkAksiRequest.serializer(), it)
    }
    if (body == null) {
        gagal("Body terima tidak valid")
        return
    }
    val email = emailSektor(call, body.email)
    if (email.isBlank()) { gagal("email wajib diisi"); return }
    val noSpk = body.noSpk.trim()
    if (noSpk.isEmpty()) { gagal("noSpk wajib diisi"); return }
    // Entries with zero qty and zero qtyGagal are dropped; if none remain, the request is
    // rejected.
    val hasilInput = body.hasil.filter { it.qty > 0 || it.qtyGagal > 0.0 }
    if (hasilInput.isEmpty()) { gagal("Daftar hasil kosong"); return }

    val db = tenant(registryService, email)
    if (db == null) { gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound); return }

    val spk = db.productionOrderDao().selectByNoSpk(noSpk)
    if (spk == null) { gagal("SPK $noSpk tidak ditemukan", HttpStatusCode.NotFound); return }
    if (!boSpkBisaTerima(spk)) {
        gagal("Terima tidak diizinkan untuk SPK ini")
        return
    }

    // The version is the current time but at least rowVersion + 1, so it rises even if the clock
    // lags: rowVersion 5000 at time 4000 gives 5001.
    val versi = maxOf(System.currentTimeMillis(), spk.rowVersion + 1)
    val isSynced = RegistryService.isSyncedMasukHost(email)
    val userId = body.userId.sektorBersih().ifBlank { "BO" }
    val tanggalMs = body.tanggal ?: System.currentTimeMillis()
    val tglTerima = DateTimeUtils.millisKeStringTanggal(tanggalMs).take(10)

    // Hasil terima ditulis dalam satu transaksi; hasilnya pesan error atau null bila berhasil.
    val pesanError = dalamTransaksiTulis(
        db,
        BoSektorRoutesInstallBoSektorRoutesPesanClosure3x19x1(
            db, noSpk, spk, hasilInput, body, tglTerima, versi, isSynced, userId, tanggalMs
        )
    )
    // The count reports only the entries kept by the filter above.
    if (pesanError == null) {
        call.respond(BoSektorSimpanResponse(true, "${hasilInput.size} tahap hasil diterima untuk SPK $noSpk", spk.id, noSpk))
        return
    }
    gagal(pesanError)
}
