/*
 * Returns a tenant's AkunHeader rows, as picked by the DAO's selectAfter for a given version and
 * converted to models, once the caller is authorized for the email in the path.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x90x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!

            if (!requireValidAuth(call, email)) {
                call.respond(HttpStatusCode.Unauthorized)
                return
            }

            // A missing or unparseable value such as "abc" falls back to 0L.
            val lastVersion =
                call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L

            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            try {
                val entities = db.akunHeaderDao().selectAfter(lastVersion)
                val result = entities.map { it.toModel() }
                call.respond(result)
            } catch (e: Exception) {
                e.printStackTrace()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error syncing AkunHeader: ${e.message}")
            }
        }
    }
}
