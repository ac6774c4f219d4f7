/*
 * Lists one tenant's customers for a Ktor route: the email path parameter picks the tenant
 * database via RegistryService, then query parameters filter and page its customer DAO.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x54x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend operator fun invoke(ctx: RoutingContext): Unit = with(ctx) {
        val email = call.parameters["email"]!!
        val query = call.request.queryParameters["query"].orEmpty()
        // Absent or non-numeric values fall back, so limit=abc gives 50.
        val limit = call.request.queryParameters["limit"]?.toLongOrNull() ?: 50L
        val offset = call.request.queryParameters["offset"]?.toLongOrNull() ?: 0L

        // An unknown email answers 404 and returns before any query runs.
        val tenantDB = registryService.getTenantDb(email) ?: run {
            call.respond(HttpStatusCode.NotFound); return
        }

        val customers = tenantDB.customerDao()
            .selectFilteredPaged(query, limit, offset)
            .map { it.toModel() }

        call.respond(customers)
    }
}
