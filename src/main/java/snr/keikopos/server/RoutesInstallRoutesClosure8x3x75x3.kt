/*
 * Reads the email parameter, looks up that tenant's database, receives a JSON list of stock-use
 * DTOs and passes them, with the database and email, to a closure run by dalamTransaksiTulis.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.StockUseTransactionDto

/**
 * Simpan batch StockUse dalam satu transaksi tulis.
 */
internal class RoutesInstallRoutesClosure8x3x75x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.parameters["email"]!!
        // An unknown email ends the call with 404 before the request body is read.
        val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
        try {
            val dtoList = call.receive<List<StockUseTransactionDto>>()
            dalamTransaksiTulis(db, RoutesInstallRoutesClosure8x3x75x3x1(dtoList, db, email))
            // Reached only if the write block returned without throwing; any exception falls to
            // the 500 reply below.
            call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("status" to "success"))
        } catch (e: Exception) {
            e.printStackTrace()
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error saving StockUse Batch: ${e.message}")
        }
    }
}
