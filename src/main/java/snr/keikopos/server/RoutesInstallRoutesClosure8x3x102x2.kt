/*
 * Returns one tenant's ProductionReturn rows newer than a client-supplied version, with the tenant
 * chosen by the email path parameter. Auth is checked first, then the tenant database is looked
 * up, and rows are mapped to models before the response.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.ProductionReturnEntity
import snr.keikopos.models.toModel

class RoutesInstallRoutesClosure8x3x102x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        // Throws if the route has no email parameter.
        val email = context.call.parameters["email"]!!

        if (!context.call.requireValidAuth(email)) {
            context.call.respond(HttpStatusCode.Unauthorized)
            return
        }

        // A missing or non-numeric value falls back to 0, so "abc" becomes 0L.
        val lastVersion = context.call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L
        val db = registryService.getTenantDb(email)

        if (db == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }

        try {
            val entities: List<ProductionReturnEntity> = db.productionReturnDao().selectAfter(lastVersion)
            context.call.respond(entities.map { it.toModel() })
        } catch (e: Exception) {
            // The status is set first so the error text is sent with a 500.
            context.call.response.status(HttpStatusCode.InternalServerError)
            context.call.respond("Error syncing ProductionReturn: ${e.message}")
        }
    }
}
