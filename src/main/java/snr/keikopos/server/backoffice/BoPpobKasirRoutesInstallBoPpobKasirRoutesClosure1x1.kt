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
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            if (email.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(
                    BoPpobKasirStatus(
                        error = "Email toko wajib diisi",
                    ),
                )
                return
            }
            val db = installBoPpobKasirRoutesTenant(registryService, email)
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(
                    BoPpobKasirStatus(
                        error = "Database toko tidak ditemukan",
                    ),
                )
                return
            }
            val kred = kredensial(db)
            if (kred == null || !kred.terverifikasi) {
                call.respond(
                    BoPpobKasirStatus(
                        configured = false,
                        verified = false,
                    ),
                )
                return
            }
            // An unparsable balance from the provider is reported as zero.
            val saldo = ServerPulsaPpobProvider(kred).checkBalance().toDoubleOrNull() ?: 0.0
            call.respond(
                BoPpobKasirStatus(
                    configured = true,
                    verified = true,
                    kodeAgen = kred.kodeAgen,
                    alamatEmenor = kred.alamat,
                    saldo = saldo,
                    scopeEmail = kred.email ?: email,
                ),
            )
        }
    }
}
