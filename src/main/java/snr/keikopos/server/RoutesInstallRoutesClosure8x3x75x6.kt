/*
 * Looks up the tenant database for the email path parameter through RegistryService. It responds
 * with that transaction's stock-use detail rows, each mapped to a model, or with 404 when no
 * tenant database exists.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

// Responds with the stock-use details of one transaction of a tenant.
internal class RoutesInstallRoutesClosure8x3x75x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) = with(routingContext) {
        // The !! throws if the route has no email parameter, and the same holds for noTrx on the
        // next line.
        val email = call.parameters["email"]!!
        val noTrx = call.parameters["noTrx"]!!

        val db = registryService.getTenantDb(email)
        if (db == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }

        val dao = db.stockUseDao()

        val details = dao.selectDetailsByNoTrx(noTrx)
        call.respond(details.map { it.toModel() })
    }
}
