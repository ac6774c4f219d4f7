/*
 * Serves a route that reports a store's PPOB cashier status. It reads the email query parameter,
 * resolves the store database with installBoPpobKasirRoutesTenant and loads credentials with
 * kredensial. Only for verified credentials does it ask ServerPulsaPpobProvider for the balance.
 * Each failing step responds and returns early, so later steps can rely on a non-blank email and a
 * non-null database.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.ppob.ServerPulsaPpobProvider

// Reports whether the store's PPOB credentials are verified and, if so, the current agent balance.
internal class BoPpobKasirRoutesInstallBoPpobKasirRoutesClosure1x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // A missing parameter and a whitespace-only value both end up blank. For example, "  "
            // trims to "" and gets a 400.
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            if (email.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(
                    BoPpobKasirStatus(
                        pesan = "Email toko wajib diisi",
                    ),
                )
                return
            }
            // The trimmed email is the lookup key, and a null result is answered with 404.
            val db = installBoPpobKasirRoutesTenant(registryService, email)
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(
                    BoPpobKasirStatus(
                        pesan = "Database toko tidak ditemukan",
                    ),
                )
                return
            }
            val kred = kredensial(db)
            // Missing and unverified credentials get the same default-status response with both
            // flags false, so the provider is never contacted for them.
            if (kred == null || !kred.terverifikasi) {
                call.respond(
                    BoPpobKasirStatus(
                        aktif = false,
                        terverifikasi = false,
                    ),
                )
                return
            }
            // An unparsable balance from the provider is reported as zero.
            val saldo = ServerPulsaPpobProvider(kred).checkBalance().toDoubleOrNull() ?: 0.0
            // The email field falls back to the queried address when the credentials hold none.
            call.respond(
                BoPpobKasirStatus(
                    aktif = true,
                    terverifikasi = true,
                    kodeAgen = kred.kodeAgen,
                    alamat = kred.alamat,
                    saldo = saldo,
                    email = kred.email ?: email,
                ),
            )
        }
    }
}
