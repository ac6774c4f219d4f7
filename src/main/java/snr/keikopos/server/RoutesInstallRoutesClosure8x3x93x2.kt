/*
 * Answers with only the number of kasMasukDao rows that match the search, from and to filters for
 * the tenant named by the email path parameter. It answers 404 when no tenant database is found.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure8x3x93x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // A missing filter becomes an empty string, as in the paged listing.
            val search = call.request.queryParameters["search"] ?: ""
            val from = call.request.queryParameters["from"] ?: ""
            val to = call.request.queryParameters["to"] ?: ""

            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val count = db.kasMasukDao().countFiltered(search, from, to)
            call.respond(count)
        }
    }
}
