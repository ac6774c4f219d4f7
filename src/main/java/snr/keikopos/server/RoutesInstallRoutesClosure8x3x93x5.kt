/*
 * Handles one sync request as a Ktor route handler. It checks the caller's auth for the email in
 * the path before looking up that tenant's database, so unauthorised callers get 401 even for
 * unknown tenants. It then answers with the filtered KasMasuk models, 404 when no tenant database
 * exists, or 500 with the exception message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

/** Sends the tenant's KasMasuk rows changed after `lastVersion` and newer than the `maxAgeDays` cutoff. */
internal class RoutesInstallRoutesClosure8x3x93x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // A missing email path parameter throws here, outside the try block, so it never gets
            // the 500 text reply below.
            val email = call.parameters["email"]!!

            if (!requireValidAuth(call, email)) {
                call.respond(HttpStatusCode.Unauthorized)
                return
            }

            // An absent or non-numeric lastVersion falls back to 0, so the query starts from
            // version 0.
            val lastVersion = call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L

            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            try {
                // The same fallback applies here: an absent or unparsable maxAgeDays becomes 60.
                val maxAgeDays = call.request.queryParameters["maxAgeDays"]?.toLongOrNull() ?: 60L
                val cutoff = cutoffFor(maxAgeDays)
                val items = db.kasMasukDao().selectAfterWithCutoff(lastVersion, cutoff).map { it.toModel() }

                call.respond(items)
            } catch (e: Exception) {
                e.printStackTrace()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error syncing KasMasuk: ${e.message}")
            }
        }
    }
}
