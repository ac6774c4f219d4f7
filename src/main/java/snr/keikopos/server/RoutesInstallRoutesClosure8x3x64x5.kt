/*
 * Saves a purchase transaction into the tenant database selected by the email path parameter,
 * answering 404 when no database is registered for it. The request body is read as a
 * BeliTransactionDto and a block of versions is reserved before the write transaction runs through
 * the companion closure. The supplier balance is then recalculated, and the client gets a success
 * map or a 500 message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.versiBlok
import snr.keikopos.models.BeliTransactionDto

internal class RoutesInstallRoutesClosure8x3x64x5(
    private val registryService: RegistryService,
    private val sisaAwalStore: SisaAwalStore,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) = with(context) {
        // A missing parameter throws here, outside the try block.
        val email = call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
        if (db == null) { 
            call.respond(HttpStatusCode.NotFound)
            return 
        }
        try {
            val transDto = call.receive<BeliTransactionDto>()
            // Jumlah versi yang dipesan untuk transaksi ini.
            val n = 1 + transDto.details.size * 2 + 16
            // Three detail rows give n = 1 + 3 * 2 + 16 = 23.
            val versiDasar = versiBlok(db, n)
            dalamTransaksiTulis(db, RoutesInstallRoutesClosure8x3x64x5x1(transDto, email, versiDasar, db, sisaAwalStore))
            // Di luar transaksi tulis: saldo otoritatif supplier.
            saldoOtoritatifSupplier(db, sisaAwalStore, email, transDto.head.supplier)
            call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("status" to "success"))
        } catch (e: Exception) {
            e.printStackTrace()
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error saving Beli: ${e.message}")
        }
    }
}
