/*
 * Returns the AkunGroup rows changed after a client-supplied version, as models, for syncing with
 * the tenant database tied to the email parameter.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

class RoutesInstallRoutesClosure8x3x89x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            if (!requireValidAuth(call, email)) return call.respond(HttpStatusCode.Unauthorized)

            // An absent or unparsable lastVersion becomes 0, so the client gets the changes after
            // version 0.
            val lastVersion = call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)

            try {
                val changedData = db.akunGroupDao()
                    .selectAfter(lastVersion)
                    .map { it.toModel() }
                call.respond(changedData)
            } catch (e: Exception) {
                e.printStackTrace()
                // The status is set first so the error text that follows goes out with 500 instead
                // of 200.
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error syncing AkunGroup: ${e.message}")
            }
        }
    }
}
