/*
 * Handles a tenant route by resolving the tenant database from the email path parameter and
 * responding with a supplier count for the optional query text.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

// Jumlah supplier yang cocok dengan query.
internal class RoutesInstallRoutesClosure8x3x55x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // A missing query parameter falls back to the empty string rather than failing the
            // request.
            val query = call.request.queryParameters["query"] ?: ""
            // An unknown tenant gets a 404 before any DAO is touched.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            call.respond(db.supplierDao().selectFilteredCount(query))
        }
    }
}
