/*
 * Cancels the receipt of the last production stage of an SPK for a backoffice request. The handler
 * reads the body, resolves the tenant database by email, checks the SPK and result states and the
 * remaining fee, then writes through one write transaction. The success response is sent only
 * after that transaction call returns. Every rejection goes through gagal, which ends the request
 * with success false.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.max
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Backoffice membatalkan penerimaan pada tahap TERAKHIR sebuah SPK yang
 * belum COMPLETED/CANCELLED, selama sisa fee masih cukup menutup yang sudah
 * dibayar/diklaim. Perubahannya ditulis dalam satu transaksi tulis.
 */
internal suspend fun RoutingContext.batalTerima(registryService: RegistryService) {
    // A body that cannot be decoded yields null and is answered with 400.
    val body = bodySektor(call) {
        boSektorJson.decodeFromString(BoSektorSpkAksiRequest.serializer(), it)
    }
        ?: return gagal("Body batal terima tidak valid")
    val email = emailSektor(call, body.email)
    if (email.isBlank()) {
        gagal("email wajib diisi")
        return
    }
    val noSpk = body.noSpk.trim()
    val idHasil = sektorBersih(body.idHasil)
    if (noSpk.isEmpty() || idHasil.isEmpty()) {
        gagal("noSpk dan idHasil wajib diisi")
        return
    }
    val db = tenant(registryService, email)
        ?: return gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
    val spk = db.productionOrderDao().selectByNoSpk(noSpk)
        ?: return gagal("SPK $noSpk tidak ditemukan", HttpStatusCode.NotFound)
    // Deleted SPKs are rejected as well, whatever their status.
    if (spk.status in setOf("COMPLETED", "CANCELLED") || spk.isDeleted != 0) {
        gagal("Batal terima hanya untuk SPK yang belum COMPLETED/CANCELLED")
        return
    }
    val hasil = db.productionResultDao().selectById(idHasil)
        ?: return gagal("Hasil tidak ditemukan", HttpStatusCode.NotFound)
    // The result must belong to this SPK and be active.
    if (hasil.noSpk != noSpk || hasil.isDeleted != 0) {
        gagal("Hasil tidak aktif untuk SPK ini")
        return
    }
    // Tahap terakhir = hasil dengan rowVersion terbesar untuk SPK ini.
    val terakhir = db.productionResultDao().selectByNoSpk(noSpk)
        .maxByOrNull { it.rowVersion }
    // If the SPK has no results, terakhir is null and the request is rejected.
    if (terakhir?.id != hasil.id) {
        gagal("Batal terima hanya untuk tahap terakhir")
        return
    }
    // Example: SPK fee 1000 and stage fee 300 leave 700. Paid 500 plus claimed 300 makes 800, so
    // the request is rejected.
    val sisaFee = spk.feeRekanan - hasil.feeRekanan
    if (sisaFee < spk.jasaDibayar + spk.klaimRekanan) {
        gagal("Sisa fee tidak cukup untuk dibatalkan (sudah dibayar/diklaim)")
        return
    }

    // The new version is above both stored versions even if the clock lags. With spk 5000, hasil
    // 4000 and clock 3000, the result is 5001.
    val rowVersion = max(
        System.currentTimeMillis(),
        max(spk.rowVersion + 1, hasil.rowVersion + 1),
    )
    val isSynced = RegistryService.isSyncedMasukHost(email)
    val userId = sektorBersih(body.userId).ifBlank { "BO" }
    // A date sent in the body takes precedence over the server clock.
    val now = body.tanggal ?: System.currentTimeMillis()
    db.dalamTransaksiTulis(
        BoSektorRoutesInstallBoSektorRoutesClosure3x21x1(
            db, hasil, rowVersion, isSynced, noSpk, now, userId, spk,
        ),
    )
    call.respond(
        BoSektorSimpanResponse(
            success = true,
            message = "Penerimaan tahap terakhir SPK $noSpk dibatalkan",
            id = spk.id,
            nomor = noSpk,
        ),
    )
}

/**
 * Defaults to 400 unless a status is passed, as the not-found cases do.
 */
private suspend fun RoutingContext.gagal(message: String, http: HttpStatusCode = HttpStatusCode.BadRequest) {
    call.respond(http, BoSektorSimpanResponse(success = false, message = message))
}
