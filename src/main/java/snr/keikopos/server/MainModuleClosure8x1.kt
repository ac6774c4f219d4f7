/*
 * Route handler that answers each call with a redirect to /bo/; no permanent flag is passed, so
 * Ktor sends its default temporary redirect.
 */
package snr.keikopos.server

import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.RoutingContext

internal class MainModuleClosure8x1 : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        context.call.respondRedirect("/bo/")
    }
}
