/*
 * Handles a batch POST of stock transfers for the tenant named by the email path parameter. It
 * looks up that tenant's database, reads the body as a list of transfers, and writes each one
 * through its own helper before answering with a success map. Body errors get a 400 with a
 * summary, and other failures get a 500.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.TransferStockTransactionDto

internal class RoutesInstallRoutesClosure8x3x80x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // An unknown email answers 404 before the body is read.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            try {
                // POST /{email}/api/TransferStock/Batch
                val transferStocks = call.receive<List<TransferStockTransactionDto>>()
                // If item three throws, items one and two are already written and the client still
                // gets a 500.
                for (ts in transferStocks) {
                    // each item is written in its own write transaction
                    dalamTransaksiTulis(db, RoutesInstallRoutesClosure8x3x80x6x1x1(db, ts, email))
                }
                call.respond(HttpStatusCode.OK, mapOf("status" to "success"))
            } catch (e: BadRequestException) {
                // The summary combines the body-related headers with the parse error, is logged,
                // and is sent back under "pesan".
                val r = ringkasBodyDitolak("POST /{email}/api/TransferStock/Batch", call.request.headers["Content-Length"], call.request.headers["Transfer-Encoding"], call.request.headers["Content-Type"], e.message)
                logger.warn(r)
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(mapOf("status" to "error", "pesan" to r))
            } catch (e: Exception) {
                e.printStackTrace()
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving TransferStock Batch: ${e.message}")
            }
        }
    }
}
