/*
 * Answers with every customer in the tenant database that the "email" path parameter selects, or
 * with 404 when that lookup returns null.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

// Lists all customers of the tenant identified by the "email" path parameter.
internal class RoutesInstallRoutesClosure8x3x54x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The !! throws if the route supplies no "email" parameter.
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound)
                // This returns from invoke itself, so no customer query runs after the 404.
                return
            }
            val customers = db.customerDao().selectAllList().map { it.toModel() }
            call.respond(customers)
        }
    }
}
