/*
 * Handles a request that stores one stock-use transaction for a tenant. It finds the tenant
 * database from the email path parameter, reads the request body and saves it inside a write
 * transaction through a nested handler. Success answers 200 with a status map, and any exception
 * during that work is printed and answered with 500 and its message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.StockUseTransactionDto

/**
 * Handler route untuk store stok penggunaan barang
 */
internal class RoutesInstallRoutesClosure8x3x75x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The !! throws when the email parameter is absent, and this happens outside the try
            // block, so it is not turned into the 500 reply.
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            // An unknown tenant gets 404 before the request body is read.
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            try {
                // Receive single StockUseTransactionDto directly
                val dto = call.receive<StockUseTransactionDto>()

                // Save to database
                dalamTransaksiTulis(db, RoutesInstallRoutesClosure8x3x75x2x1(dto, email, db))

                // Return success
                call.response.status(HttpStatusCode.OK)
                call.respond(mapOf("status" to "success"))
            } catch (e: Exception) {
                e.printStackTrace()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving StockUse: ${e.message}")
            }
        }
    }
}
