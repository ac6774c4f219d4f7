/*
 * Answers with one page of customers from the tenant database that the "email" path parameter
 * selects, or with 404 when that lookup returns null.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

// Lists one page of customers of the tenant identified by the "email" path parameter.
internal class RoutesInstallRoutesClosure8x3x54x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // A missing or non-numeric value falls back to a default: "limit=abc" or no limit
            // gives 50, and offset falls back to 0 the same way.
            val limit = call.request.queryParameters["limit"]?.toLongOrNull() ?: 50L
            val offset = call.request.queryParameters["offset"]?.toLongOrNull() ?: 0L
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            val customers = db.customerDao().selectPaged(limit, offset).map { it.toModel() }
            call.respond(customers)
        }
    }
}
