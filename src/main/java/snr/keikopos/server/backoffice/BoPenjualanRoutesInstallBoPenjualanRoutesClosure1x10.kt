/*
 * Handles a back-office sales request by resolving the caller's email to a tenant database,
 * decoding and validating the body, then running the write step inside dalamTransaksiTulis. Each
 * failed check sends one reply and returns, so the write step runs only after every check passes.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x10(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailDariCall(this)
            if (email.isBlank()) { respondGagal(this, "email wajib diisi"); return }
            val db = tenant(registryService, email)
            // A null tenant lookup gets a 404, unlike the respondGagal reply used for input
            // errors.
            if (db == null) { call.respond(HttpStatusCode.NotFound, BoPenjualanAksiResponse(false, "Database toko tidak ditemukan")); return }

            // An unreadable, empty or malformed body counts as a missing payload
            val request = try {
                val text = call.receiveText()
                if (text.isBlank()) null else boJson.decodeFromString<BoPenjualanPendingHapusRequest>(text)
            } catch (e: Exception) { null }
            if (request == null) { respondGagal(this, "Payload tidak lengkap"); return }
            // A decoded request can still carry a blank noTrx such as "  ", so it is checked on
            // its own.
            if (request.noTrx.isBlank()) { respondGagal(this, "noTrx wajib diisi"); return }

            dalamTransaksiTulis(db, BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x10x1(db, request))
            // Success is sent only after dalamTransaksiTulis returns; an exception thrown there
            // skips this reply.
            call.respond(BoPenjualanAksiResponse(true, "Draft dihapus"))
        }
    }
}
