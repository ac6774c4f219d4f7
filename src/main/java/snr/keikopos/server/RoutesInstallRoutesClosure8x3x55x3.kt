/*
 * Returns one page of a tenant's suppliers filtered by a query. The email path parameter selects
 * the tenant database through RegistryService, a missing database gives 404, and the DAO's
 * filtered page is mapped to models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

/** Route handler that lists one page of a tenant's suppliers matching a query. */
internal class RoutesInstallRoutesClosure8x3x55x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routing: RoutingContext) {
        with(routing) {
            val email = call.parameters["email"]!!
            // An absent query becomes an empty string and is passed unchanged to
            // selectFilteredPaged.
            val query  = call.request.queryParameters["query"] ?: ""
            val limit  = call.request.queryParameters["limit"]?.toLongOrNull() ?: 50L
            val offset = call.request.queryParameters["offset"]?.toLongOrNull() ?: 0L
            val db = registryService.getTenantDb(email)
            if (db == null) { call.respond(HttpStatusCode.NotFound); return }
            val entities = db.supplierDao().selectFilteredPaged(query, limit, offset)
            call.respond(entities.map { it.toModel() })
        }
    }
}
