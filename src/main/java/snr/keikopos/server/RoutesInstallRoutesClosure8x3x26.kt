/*
 * Returns every user of the tenant named by the email path parameter. It first passes the auth
 * check, then gets that tenant's database from the registry, then maps each row through toModel.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x26(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routing: RoutingContext) {
        with(routing) {
            val email = call.parameters["email"]!!
            if (!requireValidAuth(call, email)) {
                call.respond(HttpStatusCode.Unauthorized)
                return
            }
            val db = registryService.getTenantDb(email)
            // When the registry gives no database for this email, the handler replies 404 and runs
            // no query.
            if (db == null) { call.respond(HttpStatusCode.NotFound); return }

            val users = db.userDao().getAllUsers().map { it.toModel() }
            call.respond(users)
        }
    }
}
