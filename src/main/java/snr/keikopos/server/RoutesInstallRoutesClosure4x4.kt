/*
 * Handles a route by sending back every renewal request from the service, passing along the
 * optional status query parameter.
 */
package snr.keikopos.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure4x4(
    private val renewalService: RenewalService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) = with(context) {
        // A missing status stays null and goes to the service as is, so there is no 400 branch
        // here.
        val status = call.request.queryParameters["status"]

        val requests = renewalService.getAllRequests(status)
        call.respond(requests)
    }
}
