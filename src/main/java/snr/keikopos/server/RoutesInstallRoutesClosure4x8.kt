package snr.keikopos.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Route handler that responds with the renewal statistics.
 *
 * @param renewalService The [RenewalService] to query for stats.
 */
internal class RoutesInstallRoutesClosure4x8(
    private val renewalService: RenewalService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        // The stats object is serialized by whatever content negotiation the application installs.
        routingContext.call.respond(renewalService.getStats())
    }
}
