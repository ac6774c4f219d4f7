/*
 * Handles a sync request by checking authorization for the path's email, finding that tenant's
 * database and responding with its production results after a given version, mapped to models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

/**
 * Route handler that returns a tenant's production results newer than the
 * `lastVersion` query parameter.
 */
internal class RoutesInstallRoutesClosure8x3x99x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The !! throws if the route supplies no email parameter.
            val email = call.parameters["email"]!!
            if (!requireValidAuth(call, email)) {
                call.respond(HttpStatusCode.Unauthorized); return
            }
            // A missing or non-numeric value falls back to 0, so "abc" asks for results after
            // version 0.
            val lastVersion = call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L
            val db = registryService.getTenantDb(email)
            // An unknown tenant gets 404 before any query runs.
            if (db == null) {
                call.respond(HttpStatusCode.NotFound); return
            }
            try {
                val entities = db.productionResultDao().selectAfter(lastVersion)
                val result = entities.map { it.toModel() }
                call.respond(result)
            } catch (e: Exception) {
                // The status is set first so the error text that follows is sent with 500.
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error syncing ProductionResult: ${e.message}")
            }
        }
    }
}
