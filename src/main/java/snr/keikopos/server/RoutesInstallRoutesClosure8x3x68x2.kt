/*
 * Looks up the tenant database by the email route parameter, answers 404 if none exists, and
 * otherwise responds with its active users mapped through toModel.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

// Route handler that lists the active users of the tenant identified by the "email" parameter.
internal class RoutesInstallRoutesClosure8x3x68x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        // The non-null assertion throws if the route supplies no email parameter.
        val email = context.call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
            ?: return context.call.respond(HttpStatusCode.NotFound)

        val users = db.userDao().getActiveUsers()
        context.call.respond(users.map { it.toModel() })
    }
}
