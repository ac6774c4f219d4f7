/*
 * Returns one transaction's sale details for a tenant. The tenant database is found from the
 * "email" path parameter, and rows are read by the "NoTrx" query parameter and mapped to models.
 * An unknown tenant gets 404.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.toModel

/**
 * Implementing the suspend function type lets an instance be used directly as a route handler.
 */
internal class RoutesInstallRoutesClosure8x3x61(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        context.handle()
    }

    private suspend fun RoutingContext.handle() {
        val email = call.parameters["email"]!!
        val noTrx = call.request.queryParameters["NoTrx"]
        
        // A null result means no database is registered for this email, which leads to the 404
        // below.
        val db = registryService.getTenantDb(email)
        if (db != null) {
            if (noTrx != null) {
                val details = db.jualDao().selectDetailsByNoTrx(noTrx).map { it.toModel() }
                call.respond(details)
            } else {
                // Without a transaction number there are no details to return
                call.respond(emptyList<JualDetailModel>())
            }
        } else {
            call.respond(HttpStatusCode.NotFound)
        }
    }
}
