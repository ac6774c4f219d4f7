/*
 * Looks up the tenant database for the email path parameter, then responds with its barang DAO
 * count filtered by the query, or with 404 when no database is found.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure8x3x47x7(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.parameters["email"]!!
        // A missing query parameter is passed on as an empty string rather than null.
        val query = call.request.queryParameters["query"].orEmpty()
        val db = registryService.getTenantDb(email)
        if (db == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }
        val count = db.barangDao().selectFilteredCount(query)
        call.respond(count)
    }
}
