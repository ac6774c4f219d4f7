/*
 * Answers a sync request for AkunCategory rows. It checks auth for the path email, finds that
 * tenant's database, and returns the rows selectAfter gives for lastVersion, mapped to models. A
 * failure becomes a 500 with the message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x88x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            if (!call.requireValidAuth(email)) { call.respond(HttpStatusCode.Unauthorized); return }
            // A missing or non-numeric lastVersion falls back to 0, so "abc" gives 0L.
            val lastVersion = call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L
            // Auth is checked first, so an unauthorized call gets 401 even for an unknown email.
            val db = registryService.getTenantDb(email) ?: run { call.respond(HttpStatusCode.NotFound); return }
            try {
                db.akunCategoryDao().selectAfter(lastVersion)
                    .map { entity -> entity.toModel() }
                    .also { models -> call.respond(models) }
            } catch (e: Exception) {
                e.printStackTrace()
                // The status is set first, then the text body is sent with it.
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error syncing AkunCategory: ${e.message}")
            }
        }
    }
}
