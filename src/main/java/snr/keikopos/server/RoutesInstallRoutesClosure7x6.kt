/*
 * Handles a superadmin support login by reading a string map from the request body, answering 400
 * for an empty email and 401 when the credentials fail. On success it issues a support token,
 * reads the token's expiry back through verification, and returns the token together with the
 * support tenant list.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext

/** Verifikasi email + kata sandi superadmin, lalu kirim token sesi + daftar tenant. */
internal class RoutesInstallRoutesClosure7x6(
    private val registryService: RegistryService,
    private val thisRoute: Route,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val req = context.call.receive<Map<String, String>>()
        val email = req["email"]?.trim()?.lowercase().orEmpty()
        val password = req["password"].orEmpty()

        if (email.isEmpty()) {
            context.call.response.status(HttpStatusCode.BadRequest)
            context.call.respond(SupportAccessResponse(success = false, message = "Email diperlukan"))
            return
        }

        // ── Verifikasi superadmin: sandi dicek lewat registry ──
        val terdaftarSuperAdmin = SupportMode.apakahSuperAdmin(email)
        // Because of short-circuiting, the registry is queried only for a listed superadmin with a
        // non-blank password.
        val okLogin = terdaftarSuperAdmin && password.isNotBlank() &&
            registryService.validateLogin(email, password) != null

        if (!okLogin) {
            // The log records only flags explaining the rejection, never the password.
            logger.info(
                "[Support] login ditolak: email={} terdaftarSuperAdmin={} sandiKosong={} | {}",
                email, terdaftarSuperAdmin, password.isBlank(), SupportMode.ringkasan(),
            )
            context.call.response.status(HttpStatusCode.Unauthorized)
            context.call.respond(SupportAccessResponse(success = false, message = "Email atau Password salah"))
            return
        }

        val token = SupportMode.buatToken(email)
        // If verification returns null, the expiry text is built from 0L.
        val klaim = SupportMode.verifikasi(token)
        val berlaku = SupportMode.berlakuSampaiTeks(klaim?.berlakuSampaiMs ?: 0L)
        val daftar = thisRoute.daftarTenantSupport(registryService)
        context.call.respond(
            SupportAccessResponse(
                success = true,
                supportToken = token,
                berlakuSampai = berlaku,
                tenants = daftar,
            ),
        )
    }
}
