/*
 * Resolves the tenant database from the email path parameter and answers 404 when it is missing.
 * Otherwise it responds with the detail rows for noTrx, converted to models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

// Lists the detail lines of one transfer stock transaction of a tenant.
internal class RoutesInstallRoutesClosure8x3x80x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            val noTrx = call.parameters["noTrx"]!!

            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            // The 404 above covers only a missing tenant; the detail rows are sent as returned,
            // without any emptiness check.
            val data = db.transferStockDao().selectDetailsByNoTrx(noTrx).map { it.toModel() }
            call.respond(data)
        }
    }
}
