/*
 * Serves a sync route: after auth succeeds for the path's email, it returns that tenant's
 * ProductionMaterialUse rows newer than the client's version as models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

// Returns the tenant's ProductionMaterialUse rows changed after the given version.
class RoutesInstallRoutesClosure8x3x98x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        if (!context.call.requireValidAuth(email)) {
            context.call.respond(HttpStatusCode.Unauthorized)
            return
        }
        // A missing or non-numeric value such as "abc" falls back to 0, so selectAfter is asked
        // for everything after version 0.
        val lastVersion = context.call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L
        val db = registryService.getTenantDb(email)
        // No database registered for this email yields 404.
        if (db == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }
        try {
            val items = db.productionMaterialUseDao().selectAfter(lastVersion).map { it.toModel() }
            context.call.respond(items)
        } catch (e: Exception) {
            // Status is set first so the error text goes out as 500.
            context.call.response.status(HttpStatusCode.InternalServerError)
            context.call.respond("Error syncing ProductionMaterialUse: ${e.message}")
        }
    }
}
