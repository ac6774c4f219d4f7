/*
 * Handles a route by looking up renewal requests for the email taken from the call's parameters
 * and sending them back as the response body.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure4x3(
    private val renewalService: RenewalService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) = with(context) {

        // With no email parameter, the handler answers 400 with no body and returns before the
        // service is called.
        val email = call.parameters["email"] ?: return call.respond(HttpStatusCode.BadRequest)

        val requests = renewalService.getRequestsByEmail(email)
        call.respond(requests)

    }
}
