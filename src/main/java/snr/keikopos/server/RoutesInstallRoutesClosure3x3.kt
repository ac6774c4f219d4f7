/*
 * Ktor route handler that asks the registry service for all tenants and responds with that list.
 */
package snr.keikopos.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.UsersMasterModel

/**
 * Handler GET: kirim daftar tenant dari [RegistryService].
 */
internal class RoutesInstallRoutesClosure3x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        // The list is sent as returned, with no filtering or sorting here.
        val tenants: List<UsersMasterModel> = registryService.getAllTenants()
        context.call.respond(tenants)
    }
}
