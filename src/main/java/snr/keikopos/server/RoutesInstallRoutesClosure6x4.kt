/*
 * Answers a user lookup by the `email` parameter, checking the parameter before the registry is
 * queried.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.UsersMasterModel

/**
 * Looks up a user by the `email` query parameter.
 * -> UsersMasterModel | 404, or 400 when the parameter is missing.
 */
internal class RoutesInstallRoutesClosure6x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]
            // A missing parameter ends with 400 and returns early, so getByEmail only ever
            // receives a non-null string.
            if (email == null) {
                call.respond(HttpStatusCode.BadRequest)
                return
            }
            // A null result from the registry becomes 404.
            val user: UsersMasterModel? = registryService.getByEmail(email)
            if (user != null) {
                call.respond(user)
            } else {
                call.respond(HttpStatusCode.NotFound)
            }
        }
    }
}
