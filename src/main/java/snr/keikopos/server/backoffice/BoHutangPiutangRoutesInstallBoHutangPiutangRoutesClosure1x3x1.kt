/*
 * Answers an init request by resolving the caller's e-mail to a tenant database, then responding
 * with a success flag, a time-based prefill id and that tenant's bank list. Both failure paths
 * send a false flag with an error status.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x3x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = emailPbDariCall(call)
            // A blank e-mail gets 400 before any tenant lookup.
            if (email.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                return call.respond(BoHpInitResponse(false))
            }
            // Unknown tenant for this e-mail
            val db = installBoHutangPiutangRoutesTenant(registryService, email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                return call.respond(BoHpInitResponse(false))
            }
            val banks = muatBoBankList(db)
            // The id comes from the clock in milliseconds, so 1700000000000 gives
            // "DP-1700000000000".
            val prefillId = "DP-" + System.currentTimeMillis()
            call.respond(BoHpInitResponse(true, prefillId, banks))
        }
    }
}
