/*
 * Serves incremental sync of production plans: it checks auth for the path email, finds that
 * tenant's database, and responds with plan rows selected after the client's lastVersion, mapped
 * to models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

/**
 * Route handler that returns the tenant's production plans changed after `lastVersion`.
 */
internal class RoutesInstallRoutesClosure8x3x104x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.parameters["email"]!!
        if (!requireValidAuth(call, email)) {
            call.respond(HttpStatusCode.Unauthorized)
            return
        }

        // A missing or non-numeric lastVersion, such as "abc", is treated as 0.
        val after = call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }

        try {
            val rows = tenantDb.productionPlanDao().selectAfter(after).map { it.toModel() }
            call.respond(rows)
        } catch (e: Exception) {
            // The status is set first so the text body goes out as a 500 response.
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error syncing ProductionPlan: ${e.message}")
        }
    }
}
