/*
 * Handles a request for one tenant: finds the tenant database by the email parameter, answers
 * NotFound if there is none, otherwise calls dalamTransaksiTulis with db, id and email, then
 * answers OK.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure8x3x80x8(private val registryService: RegistryService) :
    suspend (RoutingContext) -> Unit {
    override suspend operator fun invoke(post: RoutingContext) {
        // Both parameters use !!, so a missing email or id throws instead of producing a response.
        val email = post.call.parameters["email"]!!
        val id = post.call.parameters["id"]!!
        val db = registryService.getTenantDb(email) ?: run {
            post.call.respond(HttpStatusCode.NotFound)
            return
        }

        // OK is sent only after this call returns, so an exception here means no OK reply.
        dalamTransaksiTulis(db, RoutesInstallRoutesClosure8x3x80x8x1(db, id, email))
        post.call.respond(HttpStatusCode.OK)
    }
}
