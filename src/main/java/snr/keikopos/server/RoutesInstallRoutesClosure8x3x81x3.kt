/*
 * Returns the detail rows of one transaction. It resolves the tenant database by the email path
 * parameter and answers 404 when there is none, then selects the rows by noTrx and maps each one
 * to a model.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.models.toModel

// Route handler: returns the detail lines of one pecah-stock transaction.
internal class RoutesInstallRoutesClosure8x3x81x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val noTrx = call.parameters["noTrx"]!!
            // The DAO is only reached once the tenant is found.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val list = db.pecahStockDao().selectDetailsByNoTrx(noTrx)
            call.respond(list.map { it.toModel() })
        }
    }
}
