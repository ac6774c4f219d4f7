/*
 * Deletes one Barang row by id from the tenant database named by the email parameter, answering
 * 404 when the tenant is unknown and 200 once deleteById returns.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure8x3x47x12(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val id = call.parameters["id"]!!
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            db.barangDao().deleteById(id)
            call.respond(HttpStatusCode.OK)
        }
    }
}
