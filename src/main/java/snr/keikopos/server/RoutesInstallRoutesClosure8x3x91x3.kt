/*
 * Serves one sync request: it checks auth for the "email" path parameter, looks up that email's
 * tenant database through RegistryService, and responds with the DAO's selectAfter rows mapped to
 * models. Failed auth gives 401, an unknown tenant gives 404, and a thrown exception gives 500
 * with its message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

// Route handler that returns the tenant's connected accounts changed after "lastVersion".
class RoutesInstallRoutesClosure8x3x91x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            if(!requireValidAuth(call, email)) {
                call.respond(HttpStatusCode.Unauthorized)
                return
            }
            // A missing or non-numeric value, such as "abc", falls back to 0.
            val lastVersion = call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L

            val db = registryService.getTenantDb(email)
            if (db != null) {
                try {
                    val accounts = db.connectedAccountDao().selectAfter(lastVersion).map { it.toModel() }
                    call.respond(accounts)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The status is set before the plain String body is sent, so the error text
                    // goes out with 500.
                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond("Error syncing ConnectedAccount: ${e.message}")
                }
            } else {
                call.respond(HttpStatusCode.NotFound)
            }
        }
    }
}
