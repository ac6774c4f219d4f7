/*
 * Serves a delta sync of Rekanan records for one tenant: it checks auth for the email path
 * parameter, finds that tenant's database through the registry, and returns rows after lastVersion
 * as models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

// Delta sync of Rekanan records newer than the client's lastVersion
internal class RoutesInstallRoutesClosure8x3x105x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val email = call.parameters["email"]!!
        if (!call.requireValidAuth(email)) {
            call.respond(HttpStatusCode.Unauthorized)
            return
        }

        // A missing or non-numeric value such as "abc" falls back to 0, which is then passed to
        // selectAfter.
        val lastVersion = call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L
        val db = registryService.getTenantDb(email)
        if (db == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }
        try {
            val tenantData = db.rekananDao().selectAfter(lastVersion).map { toModel(it) }
            call.respond(tenantData)
        } catch (e: Exception) {
            // The status is set first so the error text is sent as a 500 rather than a 200.
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error syncing Rekanan: ${e.message}")
        }
    }
}
