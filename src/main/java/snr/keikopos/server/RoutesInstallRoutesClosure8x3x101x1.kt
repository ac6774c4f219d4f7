/*
 * Returns every production jaminan record from the database of the tenant chosen by the email path
 * parameter, converted to models and sent as one list; an unknown tenant gets 404.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x101x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
            ?: return call.respond(HttpStatusCode.NotFound)
        val dao = db.productionJaminanDao()
        // An empty table yields an empty list with a normal response, not 404.
        val items = dao.selectAllList().map {
            it.toModel()
        }
        call.respond(items)

    }
}
