/*
 * Serves the tenant stock-transfer endpoint: it resolves the tenant database from the email path
 * parameter and answers 404 when none exists. Otherwise it reads a TransferStockTransactionDto and
 * passes db with a RoutesInstallRoutesClosure8x3x80x5x1 (db, dto, email) to dalamTransaksiTulis.
 * Malformed bodies return 400 with a summary; other exceptions return 500.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.models.TransferStockTransactionDto

internal class RoutesInstallRoutesClosure8x3x80x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    /**
     * Each request runs handleTransferStock with the registryService held by this instance.
     */
    override suspend fun invoke(routingContext: RoutingContext) =
        routingContext.handleTransferStock(registryService)
}

private suspend fun RoutingContext.handleTransferStock(registryService: RegistryService) {
    // The !! throws when email is absent, and this happens before the try, so none of the handlers
    // below catch it.
    val email = call.parameters["email"]!!
    val db = registryService.getTenantDb(email)
    if (db == null) { call.respond(HttpStatusCode.NotFound); return }

    try {
        val dto = call.receive<TransferStockTransactionDto>()
        dalamTransaksiTulis(db, RoutesInstallRoutesClosure8x3x80x5x1(db, dto, email))

        // Success is reached only when dalamTransaksiTulis returns without throwing.
        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "success"))
    } catch (e: BadRequestException) {
        // Body ditolak saat deserialisasi: ringkas untuk log dan respons
        val ringkas = ringkasBodyDitolak(
            "POST /{email}/api/TransferStock",
            call.request.headers["Content-Length"],
            call.request.headers["Transfer-Encoding"],
            call.request.headers["Content-Type"],
            e.message)
        logger.warn(ringkas)
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(mapOf("status" to "error", "pesan" to ringkas))
    } catch (e: Exception) {
        e.printStackTrace()
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond("Error saving TransferStock: ${e.message}")
    }
}
