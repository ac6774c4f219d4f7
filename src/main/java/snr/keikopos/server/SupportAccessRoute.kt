/*
 * Checks the support token from a string-map request body with SupportMode, answering 401 when no
 * claims come back. On success it echoes the token, its expiry as text and the tenant list that
 * daftarTenantSupport builds from the registry service and route.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext

/**
 * Endpoint mode support: memverifikasi token support; bila sah,
 * mengembalikan daftar tenant beserta masa berlaku token.
 */
internal suspend fun RoutingContext.supportAccess(registryService: RegistryService, route: Route) {
    val req = call.receive<Map<String, String>>()
    val klaim = SupportMode.verifikasi(req["supportToken"])
    if (klaim == null) {
        call.response.status(HttpStatusCode.Unauthorized)
        call.respond(SupportAccessResponse(false, "Token support tidak sah atau kedaluwarsa"))
        return
    }

    val supportToken = req["supportToken"].orEmpty()
    val berlakuSampai = SupportMode.berlakuSampaiTeks(klaim.berlakuSampaiMs)

    // No status is set before this call, so Ktor sends its default 200 OK.
    call.respond(
        SupportAccessResponse(
            true,
            supportToken = supportToken,
            berlakuSampai = berlakuSampai,
            tenants = daftarTenantSupport(registryService, route),
        )
    )
}
