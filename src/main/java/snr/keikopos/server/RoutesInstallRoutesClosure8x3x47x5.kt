/*
 * Ktor route handler that returns one page of a tenant's barang rows: the email path parameter
 * selects the tenant database via RegistryService, and an unknown tenant gets 404.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x47x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            // A missing or non-numeric limit falls back to 50 and offset to 0, so limit=abc is
            // treated as limit 50.
            val limit = call.request.queryParameters["limit"]?.toLongOrNull() ?: 50L
            val offset = call.request.queryParameters["offset"]?.toLongOrNull() ?: 0L

            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val dao = db.barangDao()
            val activeList = dao.selectPaged(limit, offset).map { it.toModel() }
            call.respond(activeList)
        }
    }
}
