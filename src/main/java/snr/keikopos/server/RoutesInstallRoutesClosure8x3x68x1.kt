/*
 * Returns every user in the tenant database found for the email path parameter, each mapped to a
 * model, or responds 404 when the registry has no database for that email.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x68x1(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(p1: RoutingContext) {
        val email = p1.call.parameters["email"]!!
        registryService.getTenantDb(email)?.let { db ->
            val users = db.userDao().getAllUsers()
            p1.call.respond(users.map { it.toModel() })
        } ?: p1.call.respond(HttpStatusCode.NotFound)
    }

}
