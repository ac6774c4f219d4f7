/*
 * Returns every ProductionReturn record of the tenant named by the email parameter as a list of
 * models, or 404 when no tenant database is found.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

class RoutesInstallRoutesClosure8x3x102x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        val db = registryService.getTenantDb(email) ?: run { context.call.respond(HttpStatusCode.NotFound); return }
        val dao = db.productionReturnDao()
        // Errors here are not caught in this method.
        val list = dao.selectAllList().map { it.toModel() }
        context.call.respond(list)
    }
}
