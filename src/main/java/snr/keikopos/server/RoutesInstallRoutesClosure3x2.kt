/*
 * Always answers 200 with a fixed success body and reads nothing from the call, so any validation
 * must happen before this handler runs.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure3x2 : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        context.call.response.status(HttpStatusCode.OK)
        context.call.respond(mapOf("status" to "success", "message" to "Login valid"))
    }
}
