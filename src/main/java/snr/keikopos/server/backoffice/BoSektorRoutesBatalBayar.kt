/*
 * Cancels one payment on a production order (SPK). It validates the body, resolves the tenant
 * database from the email, checks that the order and the payment exist and that the order is not
 * COMPLETED, then runs the cancellation in a write transaction. Each rejection goes through
 * respondGagal.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/** Pembatalan catatan pembayaran SPK. */
internal suspend fun RoutingContext.batalBayar(registryService: RegistryService) {
    // A body that bodySektor cannot decode ends the call with 400 before any other check.
    val body = bodySektor(call, ::decodeSpkAksiRequest)
        ?: return run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(BoSektorSimpanResponse(false, "Body batal bayar tidak valid"))
        }
    val email = emailSektor(call, body.email)
    if (email.isBlank()) return call.respondGagal("email wajib diisi")
    val noSpk = body.noSpk.trim()
    val idBayar = sektorBersih(body.idPembayaran)
    if (noSpk.isEmpty() || idBayar.isEmpty()) return call.respondGagal("noSpk dan idPembayaran wajib diisi")

    val db = tenant(registryService, email)
        ?: return call.respondGagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
    val spk = db.productionOrderDao().selectByNoSpk(noSpk)
        ?: return call.respondGagal("SPK $noSpk tidak ditemukan", HttpStatusCode.NotFound)
    if (spk.status == "COMPLETED") {
        return call.respondGagal("SPK sudah COMPLETED — pembayaran tidak bisa dibatalkan")
    }
    // The payment is searched only among this SPK's payments, so an id that belongs to another
    // order gets 404.
    val bayar = db.productionPaymentDao().selectByNoSpk(noSpk).find { it.id == idBayar }
        ?: return call.respondGagal("Pembayaran $idBayar tidak ditemukan", HttpStatusCode.NotFound)

    // Picks a version above both stored versions even if the clock lags, e.g. now=1000, spk=1500,
    // bayar=900 gives 1501.
    val versi =
        maxOf(System.currentTimeMillis(), spk.rowVersion + 1L, bayar.rowVersion + 1L)
    val synced = RegistryService.isSyncedMasukHost(email)
    val userId = sektorBersih(body.userId).ifBlank { "BO" }

    // The success reply below is sent only after this call returns.
    db.dalamTransaksiTulis(
        BoSektorRoutesInstallBoSektorRoutesClosure3x11x1(db, bayar, versi, synced, noSpk, userId)
    )
    call.respond(BoSektorSimpanResponse(true, "Pembayaran $idBayar dibatalkan", spk.id, noSpk))
}

private suspend fun ApplicationCall.respondGagal(
    message: String,
    http: HttpStatusCode = HttpStatusCode.BadRequest
) {
    // The status is set before respond so the failure body carries it; the default is 400.
    response.status(http)
    respond(BoSektorSimpanResponse(false, message))
}

private fun decodeSpkAksiRequest(it: String): BoSektorSpkAksiRequest =
    boSektorJson.decodeFromString(BoSektorSpkAksiRequest.serializer(), it)
