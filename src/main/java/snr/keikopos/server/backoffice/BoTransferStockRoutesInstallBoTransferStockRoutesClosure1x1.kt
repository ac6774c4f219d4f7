/*
 * Builds the start data for a stock transfer: the caller's email selects a tenant database, from
 * which the next transfer code, location codes and the HPP method are read and returned as a
 * BoTransferInitResponse. A blank email ends with 400 and an unknown tenant with 404, each
 * carrying a false response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.hpp.MetodeHpp

/**
 * Data awal transfer stok: kode transfer berikut untuk terminal, kode lokasi
 * gudang (default "TK" kalau belum ada), dan metode HPP dari setelan toko.
 */
internal class BoTransferStockRoutesInstallBoTransferStockRoutesClosure1x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = emailPbDariCall(call)
            if (email.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest); call.respond(BoTransferInitResponse(false)); return
            }
            // A missing terminalId, or one that is blank after trimming, becomes "K1".
            val terminalId = call.request.queryParameters["terminalId"]?.trim()?.ifBlank { "K1" } ?: "K1"

            val db = tenant(registryService, email) ?: run {
                call.response.status(HttpStatusCode.NotFound); call.respond(BoTransferInitResponse(false)); return
            }
            // Null setting values become empty strings, and for a duplicate code the last row
            // wins.
            val setelan = db.settingTokoDao().selectAll().associate { it.kode to (it.nilai ?: "") }
            val kodeTransfer = nomorTransferBerikutnya(db, terminalId)
            val lokasi = db.lokasiDao().selectAllList().map { it.kode }.ifEmpty { listOf("TK") }
            // Metode HPP dari setelan toko `hpp.metode`.
            val hppMetode = MetodeHpp.dariKode(setelan["hpp.metode"]).kode

            call.respond(BoTransferInitResponse(true, kodeTransfer, lokasi, hppMetode))
        }
    }
}
