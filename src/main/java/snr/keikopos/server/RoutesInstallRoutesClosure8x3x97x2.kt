/*
 * Serves an incremental sync of a tenant's production orders: it checks auth, reads the caller's
 * last version, finds the tenant database and returns rows after that version as models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x97x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!

        // Auth runs before the tenant lookup, so an unauthorized caller gets 401 even for an
        // unknown email.
        if (!requireValidAuth(context.call, email)) {
            context.call.respond(HttpStatusCode.Unauthorized)
            return
        }

        // A missing or non-numeric value, such as "abc", becomes 0L.
        val lastVersion = context.call.request
            .queryParameters["lastVersion"]
            ?.toLongOrNull() ?: 0L

        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }

        try {
            val items = tenantDb
                .productionOrderDao()
                .selectAfter(lastVersion)
                .map { it.toModel() }

            context.call.respond(items)

        } catch (e: Exception) {
            // Any failure while querying or mapping replies 500 with the exception message.
            context.call.response.status(HttpStatusCode.InternalServerError)
            context.call.respond("Error syncing ProductionOrder: ${e.message}")
        }
    }
}
