/*
 * Returns the units of one item, selected by the kode path parameter, from the tenant database
 * found by email. Each row is mapped with toUnitModel. The handler replies 404 when no tenant
 * exists.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toUnitModel

class RoutesInstallRoutesClosure8x3x50x1(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend operator fun invoke(context: RoutingContext) {
        val email   = context.call.parameters["email"]!!
        val kode    = context.call.parameters["kode"]!!
        val tenants = registryService.getTenantDb(email)
            ?: return context.call.respond(HttpStatusCode.NotFound)
        // If the item has no unit rows, this is an empty list, and it is still sent back as the
        // response.
        val units   = tenants.barangUnitDao().selectByBarang(kode).map { it.toUnitModel() }
        context.call.respond(units)
    }
}
