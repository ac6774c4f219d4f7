/*
 * Handles a route that fetches one renewal request by its id parameter. It answers 400 when the id
 * is missing, the request when it is found, and 404 with an error map otherwise.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure4x5(
    private val renewalService: RenewalService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) = with(context) {

        val id = call.parameters["id"] ?: return call.respond(HttpStatusCode.BadRequest)

        val req = renewalService.getRequest(id)
        if (req != null) call.respond(req) else {
            // The status is set before respond so the error map goes out as 404 and not the
            // default 200.
            call.response.status(HttpStatusCode.NotFound)
            call.respond(mapOf("error" to "Request tidak ditemukan"))
        }

    }
}
