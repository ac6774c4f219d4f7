/*
 * Handles a request that saves one stock opname entry for the tenant named by the email path
 * parameter, answering 404 when no tenant database is found.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.models.StockOpnameTransactionDto

internal class RoutesInstallRoutesClosure8x3x82x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]
            // A null tenant database sends the request to the 404 branch below.
            val db = registryService.getTenantDb(email!!)
            if (db != null) {
                try {
                    // The body is read only after the tenant is found, and any exception from
                    // parsing or writing is caught and answered with 500 and its message.
                    val dto = call.receive<StockOpnameTransactionDto>()
                    val model = dto.entry
                    // Only the DTO's entry is passed on, together with the email and database, to
                    // the write run by dalamTransaksiTulis.
                    dalamTransaksiTulis(db, RoutesInstallRoutesClosure8x3x82x2x1(model, email, db))
                    call.response.status(HttpStatusCode.OK)
                    call.respond(mapOf("status" to "success"))
                } catch (e: Exception) {
                    e.printStackTrace()
                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond("Error saving StockOpname: ${e.message}")
                }
            } else {
                call.respond(HttpStatusCode.NotFound)
            }
        }
    }
}
