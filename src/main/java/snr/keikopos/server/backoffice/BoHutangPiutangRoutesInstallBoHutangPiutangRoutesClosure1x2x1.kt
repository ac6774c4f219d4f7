/*
 * Answers a Ktor GET route with an init payload. The class is the route callable and hands the
 * call to a private extension, which checks the caller's email, resolves the tenant database, then
 * loads the bank list and the next number for a terminal. Each failure sends
 * BoHpInitResponse(false) with an error status.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** GET handler that returns the next debt/receivable number and the bank list for a tenant. */
internal class BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x2x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(p1: RoutingContext) {
        p1.respondBoHpInit(registryService)
    }
}

private suspend fun RoutingContext.respondBoHpInit(registryService: RegistryService) {
    val email = emailPbDariCall(call)
    // A blank email stops with 400 before any tenant lookup.
    if (email.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(BoHpInitResponse(false))
        return
    }
    // A missing or whitespace-only value falls back to "K1", e.g. "  " becomes "K1".
    val terminalId =
        call.request.queryParameters["terminalId"]?.trim()?.takeIf { it.isNotBlank() } ?: "K1"

    // A null tenant ends the request with 404.
    val db = tenant(registryService, email) ?: run {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(BoHpInitResponse(false))
        return
    }
    val banks = muatBoBankList(db)
    // The next number depends on terminalId, so each terminal gets its own result.
    val nomorBerikutnya = nomorHpBerikutnya(BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x2x1x1(db), terminalId)
    call.respond(
        BoHpInitResponse(
            true,
            nomorBerikutnya,
            banks,
        ),
    )
}
