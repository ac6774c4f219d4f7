/*
 * Implements the handler as a suspend function object, resolving the email parameter to a tenant
 * database through RegistryService.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

// Route handler that returns a tenant's bills of materials, looked up by e-mail.
class RoutesInstallRoutesClosure8x3x96x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // The route must supply an email parameter, since `!!` throws when it is absent.
        val email = call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
        // A null database answers 404 with no body.
        if (db == null) {
            call.respond(HttpStatusCode.NotFound); return
        }
        // Loads every row in one list, then maps each to its model.
        call.respond(db.billOfMaterialsDao().selectAllList().map { it.toModel() })
    }
}
