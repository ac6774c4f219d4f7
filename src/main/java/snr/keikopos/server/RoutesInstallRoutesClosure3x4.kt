package snr.keikopos.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Handler GET: info daftar super-admin (terurut) + sumbernya.
 */
internal class RoutesInstallRoutesClosure3x4 : suspend (RoutingContext) -> Unit {

    /**
     * The admin list is sorted here so the panel sees a stable order regardless of how the support
     * mode stores it.
     */
    override suspend fun invoke(context: RoutingContext) {
        context.call.respond(
            mapOf(
                "admins" to SupportMode.daftarSuperAdmin().sorted(),
                "sumber" to SupportMode.sumberDaftar()
            )
        )
    }
}
