/*
 * Returns, for a Ktor route, how many of one tenant's customers match the query parameter, using
 * the same filter string as the paged customer list handler.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure8x3x54x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend operator fun invoke(ctx: RoutingContext): Unit = with(ctx) {
        val email = call.parameters["email"]!!
        val query = call.request.queryParameters["query"].orEmpty()

        // An unknown email gets 404 and returns early.
        val tenantDB = registryService.getTenantDb(email) ?: run {
            call.respond(HttpStatusCode.NotFound); return
        }

        val count = tenantDB.customerDao().selectFilteredCount(query)
        call.respond(count)
    }
}
