/*
 * Answers a request with the next account suffix under a chosen header, plus the account code
 * built from both, after finding the store database by email.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

class BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.request.queryParameters["email"].orEmpty().trim()
        // A missing or non-numeric headerId falls back to 0, which the check below rejects.
        val headerId = context.call.request.queryParameters["headerId"]?.toIntOrNull() ?: 0

        // The tenant lookup runs first, so an unknown email gets 404 even when headerId is also
        // invalid.
        val database = installBoAkunMasterRoutesTenant(registryService, email)
            ?: return context.call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))

        if (headerId <= 0) {
            return context.call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Header akun wajib dipilih"))
        }

        val dao = database.akunDao()
        val suffix = suffixBerikutnya(dao, headerId)
        context.call.respond(BoAkunSuffix(headerId, suffix, kodeAkunDari(headerId, suffix)))
    }
}
