/*
 * Serves a tenant's multi-price rows for one barcode. It finds the tenant database from the email
 * path parameter and answers 404 when there is none. Otherwise it returns every matching row as a
 * model.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x48x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing path parameter throws here instead of producing a 400 reply.
            val email = call.parameters["email"]!!
            val barcode = call.parameters["barcode"]!!
            val db = registryService.getTenantDb(email)
                ?: return call.respond(HttpStatusCode.NotFound)
            val dao = db.barangMultiPriceDao()
            val result = dao.selectByBarcode(barcode)
            call.respond(result.map { it.toModel() })
        }
    }
}
