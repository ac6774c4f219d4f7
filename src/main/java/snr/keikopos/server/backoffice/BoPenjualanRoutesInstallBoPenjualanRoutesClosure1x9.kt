/*
 * Handles a request that saves a cart snapshot as pending for the store tied to the caller's
 * email. The email is checked first, then the store database is resolved, then the body is decoded
 * and checked for items. Only after all checks pass does it run the write transaction with the
 * context, database and request, and then send the success response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/** Simpan snapshot keranjang ke antrean pending. */
internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x9(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val email = emailDariCall(context)
        // A blank email fails here, before any database lookup.
        if (email.isBlank()) { respondGagal(context, "email wajib diisi"); return }
        // An unresolved store gets 404 rather than the generic failure response.
        val db = tenant(registryService, email) ?: run {
            context.call.respond(HttpStatusCode.NotFound, BoPenjualanAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        // Body kosong atau gagal dibaca/di-decode dianggap tidak ada payload
        val request = try {
            val teks = context.call.receiveText()
            if (teks.isBlank()) null else boJson.decodeFromString<BoPenjualanPendingSimpanRequest>(teks)
        } catch (e: Exception) {
            null
        }
        if (request == null) { respondGagal(context, "Payload pending tidak lengkap"); return }
        // A decoded request with no items is rejected, so nothing is written for an empty cart.
        if (request.items.isEmpty()) {
            respondGagal(context, "Keranjang kosong \u2014 tidak ada yang disimpan pending")
            return
        }
        // The success response is sent only after this returns; an exception thrown inside
        // propagates and skips it.
        db.dalamTransaksiTulis(BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x9x1(context, db, request))
        context.call.respond(BoPenjualanAksiResponse(true, "Disimpan ke pending"))
    }
}
