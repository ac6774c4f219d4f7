/*
 * Reports a tenant's PPOB provider balance. It finds the tenant database from the trimmed email
 * query parameter and reads its credentials. The provider is called only when both exist and the
 * credentials are verified.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.ppob.ServerPulsaPpobProvider

/** Endpoint saldo provider PPOB untuk BackOffice. */
internal class BoPpobKasirRoutesInstallBoPpobKasirRoutesClosure1x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val db = registryService.tenant(email)
            val creds = db?.let { kredensial(it) }
            // Three cases share one reply: an unknown tenant, no credentials, or unverified
            // credentials. Each gets 400 with active false and balance 0.0.
            if (db == null || creds == null || !creds.terverifikasi) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoPpobKasirSaldo(false, 0.0, "PPOB belum aktif"))
                return
            }
            val provider = ServerPulsaPpobProvider(creds)
            // A balance text that is not a number becomes 0.0. For example, "abc" gives 0.0, which
            // also makes the active flag false.
            val balance = provider.checkBalance().toDoubleOrNull() ?: 0.0
            call.respond(
                BoPpobKasirSaldo(balance > 0.0, balance)
            )
        }
    }
}
