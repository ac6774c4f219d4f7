/*
 * Route handler that returns every lokasi row of the tenant named by the email parameter,
 * converted to models, or 404 when no tenant database exists.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

class RoutesInstallRoutesClosure8x3x71x1(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(ctx: RoutingContext) {
        val email = ctx.call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
            ?: return ctx.call.respond(HttpStatusCode.NotFound)
        // An empty table still answers with an empty list.
        ctx.call.respond(db.lokasiDao().selectAllList().map { it.toModel() })
    }
}
