/*
 * Answers a request for one tenant's production payments: it finds the tenant database by the
 * email path parameter, replies NotFound when none exists, and otherwise returns every production
 * payment row converted to a model.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x100x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext): Unit = with(context) {
        // A missing email parameter throws here instead of producing NotFound.
        val tenantEmail = call.parameters["email"]!!
        val tenantDb = registryService.getTenantDb(tenantEmail)
            ?: return call.respond(HttpStatusCode.NotFound)

        val productionPayments = tenantDb.productionPaymentDao().selectAllList()

        call.respond(productionPayments.map { it.toModel() })
    }
}
