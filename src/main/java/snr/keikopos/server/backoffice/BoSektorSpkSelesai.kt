/*
 * Finishes a production order (SPK) from the back office. It decodes and validates the body,
 * resolves the tenant database by email, and checks that the SPK may be finished. It then computes
 * a row version and a date, applies the change inside one write transaction, and replies. Every
 * rejection goes through gagal, which sends a failed BoSektorSimpanResponse with BadRequest unless
 * another status is given.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.decodeFromString
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis
import snr.keikopos.util.DateTimeUtils

/** Selesaikan SPK IN_PROGRESS non-TITIP; perubahan ditulis dalam satu transaksi tulis. */
internal suspend fun RoutingContext.selesaiSpk(registryService: RegistryService) {
    val body = bodySektor(call) { boSektorJson.decodeFromString<BoSektorSpkAksiRequest>(it) }
        ?: return call.respond(
            HttpStatusCode.BadRequest,
            BoSektorSimpanResponse(false, "Body selesai tidak valid")
        )
    val email = emailSektor(call, body.email)
    if (email.isBlank()) return gagal("email wajib diisi")
    val noSpk = body.noSpk.trim()
    if (noSpk.isEmpty()) return gagal("noSpk wajib diisi")
    // Negative quantities are clamped to zero, so qtySelesai -2 with qtyGagal 0 sums to 0 and is
    // rejected below.
    val qtyJadi = body.qtySelesai.coerceAtLeast(0.0)
    val qtyGagalInput = body.qtyGagal.coerceAtLeast(0.0)
    if (qtyJadi + qtyGagalInput <= 0.0) return gagal("Qty selesai/gagal harus lebih dari 0")

    val db = tenant(registryService, email)
        ?: return gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
    val spk = db.productionOrderDao().selectByNoSpk(noSpk)
        ?: return gagal("SPK $noSpk tidak ditemukan", HttpStatusCode.NotFound)
    if (!boSpkBisaSelesai(spk)) {
        return gagal("Selesai hanya untuk SPK IN_PROGRESS non-TITIP")
    }

    // Stays above the stored version even when the clock lags: with rowVersion 5000 and a clock of
    // 4000 this gives 5001.
    val v = maxOf(System.currentTimeMillis(), spk.rowVersion + 1)
    val synced = RegistryService.isSyncedMasukHost(email)
    val userId = body.userId.sektorBersih().ifBlank { "BO" }
    // Without a client date the current time is used, and both the raw millis and the display
    // string go into the transaction.
    val tanggal = body.tanggal ?: System.currentTimeMillis()
    val tanggalTampil = DateTimeUtils.millisKeStringTanggal(tanggal)

    db.dalamTransaksiTulis(
        BoSektorRoutesInstallBoSektorRoutesClosure3x16x1(
            db, spk, noSpk, qtyJadi, qtyGagalInput, tanggalTampil, userId, body, v, synced, tanggal
        )
    )
    // Reached only after the transaction call returns, and it echoes the SPK id and number.
    call.respond(BoSektorSimpanResponse(true, "SPK $noSpk selesai", spk.id, noSpk))
}

private suspend fun RoutingContext.gagal(
    message: String,
    http: HttpStatusCode = HttpStatusCode.BadRequest,
) {
    call.respond(http, BoSektorSimpanResponse(false, message))
}
