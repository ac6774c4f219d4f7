/*
 * Looks up the tenant database for the email path parameter and responds with all of its
 * production orders, converted from stored rows to models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x97x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!

        val db = registryService.getTenantDb(email)
        // An unknown email gets an empty 404 reply, and no DAO is touched.
        if (db == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }

        val productionOrders = db
            .productionOrderDao()
            .selectAllList()
            .map { it.toModel() }   // ✅ TABEL → MODEL

        context.call.respond(productionOrders)
    }
}
