/*
 * Serves a tenant's full jenis list: it looks up the database for the email path parameter,
 * answers 404 when none exists, and otherwise returns every jenis row converted to its model form.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x70x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // Throws if the route supplies no email parameter.
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            val jenisList = db.jenisDao().selectAllList().map { it.toModel() }
            call.respond(jenisList)
        }
    }
}
