/*
 * Saves a batch of stock opname transactions for the tenant named by the email path parameter: it
 * looks up that tenant's database, decodes the body as a list and hands it to a write step.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.StockOpnameTransactionDto

class RoutesInstallRoutesClosure8x3x82x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // An unknown email returns 404 before the request body is read.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            try {
                val items = call.receive<List<StockOpnameTransactionDto>>()

                db.dalamTransaksiTulis(RoutesInstallRoutesClosure8x3x82x3x1(items, db, email))
                call.response.status(HttpStatusCode.OK)
                call.respond(mapOf("status" to "success"))
            } catch (e: Exception) {
                // Any exception from decoding the body or from the write step ends here as a 500
                // reply that carries the exception message.
                e.printStackTrace()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving StockOpname Batch: ${e.message}")
            }
        }
    }

}
