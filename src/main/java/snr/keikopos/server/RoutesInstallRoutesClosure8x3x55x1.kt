/*
 * Returns every supplier of the tenant named by the email path parameter, answering NotFound when
 * no tenant database resolves and otherwise mapping each stored row to its model before
 * responding.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x55x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            // An empty table yields an empty list, still sent with the default OK status.
            val suppliers = db.supplierDao().selectAllList().map { it.toModel() }
            call.respond(suppliers)
        }
    }
}
