/*
 * Answers a GET request with the next purchase note number for one terminal: a blank email is
 * rejected, the email selects the tenant database, and the number is read from that database for
 * the chosen terminal.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond
import snr.keikopos.server.RegistryService

/**
 * Handler GET untuk nomor nota pembelian berikutnya pada terminal yang diminta.
 */
class BoPembelianRoutesInstallBoPembelianRoutesClosure1x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val email = emailPbDariCall(context.call)
        if (email.isBlank()) {
            context.gagalPb("email wajib diisi")
            return
        }
        // An absent, empty or whitespace-only terminalId all fall back to K1.
        val terminalId = context.call.request.queryParameters["terminalId"]
            ?.trim()
            ?.ifBlank { "K1" }
            ?: "K1"
        // An unknown tenant answers 404 with a failure body and stops.
        val db = tenant(registryService, email) ?: run {
            context.call.response.status(HttpStatusCode.NotFound)
            context.call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val nomor = snr.keikopos.server.backoffice.nomorNotaBeliBerikutnya(db, terminalId)
        context.call.respond(BoPembelianNomorResponse(nomor = nomor))
    }
}
