/*
 * Records a guarantee deposit against a production order (SPK) for a back-office request. It
 * validates the body, resolves the tenant database from the email, checks that the SPK exists and
 * is not voided, then writes inside one write transaction. Every failure returns early through
 * gagal.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Aksi BO sektor terhadap SPK: **terima setoran jaminan**.
 *
 * Bendahara diambil dari `userId` (default `"BO"`), tanggal dari `tanggal`
 * (default waktu sekarang). Penulisan dilakukan dalam satu transaksi tulis.
 */
internal suspend fun RoutingContext.handleBoSektorSpkAksi(registryService: RegistryService) {
    val req = bodySektor(call, { boSektorJson.decodeFromString<BoSektorSpkAksiRequest>(it) }) ?: run {
        gagal("Body jaminan tidak valid"); return
    }
    val email = emailSektor(call, req.email)
    if (email.isBlank()) { gagal("email wajib diisi"); return }
    val noSpk = req.noSpk.trim()
    if (noSpk.isEmpty()) { gagal("noSpk wajib diisi"); return }
    if (req.jumlah <= 0.0) { gagal("Jumlah jaminan harus lebih dari 0"); return }
    val db = tenant(registryService, email) ?: run {
        gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound); return
    }

    val spk = db.productionOrderDao().selectByNoSpk(noSpk) ?: run {
        gagal("SPK $noSpk tidak ditemukan", HttpStatusCode.NotFound); return
    }
    if (spk.isDeleted != 0) { gagal("SPK $noSpk sudah di-void"); return }

    // The version is the current time, but at least one above the stored version, so it still
    // rises when the clock lags; stored 5000 with clock 4000 gives 5001.
    val versiBaru = maxOf(System.currentTimeMillis(), spk.rowVersion + 1L)
    val isSynced = RegistryService.isSyncedMasukHost(email)
    val userId = sektorBersih(req.userId).ifBlank { "BO" }
    val tanggalKas = req.tanggal ?: System.currentTimeMillis()
    val uidKas = sektorUuid()

    dalamTransaksiTulis(
        db,
        BoSektorRoutesInstallBoSektorRoutesClosure3x12x1(
            db, uidKas, noSpk, tanggalKas, req, userId, versiBaru, isSynced,
        ),
    )

    call.respond(
        BoSektorSimpanResponse(
            true,
            "Jaminan ${req.jumlah.toLong()} diterima untuk SPK $noSpk",
            spk.id, noSpk,
        )
    )
}

private suspend fun RoutingContext.gagal(
    pesan: String,
    status: HttpStatusCode = HttpStatusCode.BadRequest,
) {
    // The status is set before responding so the failure body carries it; it defaults to 400.
    call.response.status(status)
    call.respond(BoSektorSimpanResponse(false, pesan))
}
