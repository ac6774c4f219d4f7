/*
 * Handles a backoffice request that zeroes every customer's point balance in one store's database.
 * It reads the request body, checks the confirmation word, finds the store database from the
 * email, runs the reset with the current time, and reports the row count and the total points
 * before the reset.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.resetPointSemuaCustomer
import snr.keikopos.server.RegistryService

/**
 * BACKOFFICE · RESET POINT SELURUH PELANGGAN — nolkan saldo point.
 *
 * Membutuhkan ketikan konfirmasi "RESET" agar tidak terpencet tanpa sengaja.
 */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x22(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val b = call.receive<BoBahayaRequest>()
            // Trimming and uppercasing means " reset " passes. Any other input gets a 400 before
            // any database is touched.
            if (b.konfirmasi.trim().uppercase() != "RESET") {
                call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Ketik RESET untuk konfirmasi"))
                return
            }
            // A null tenant lookup answers 404 and stops, so the reset never runs without a
            // database.
            val db = installBoToolsRoutesTenant(registryService, b.email.trim()) ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val hasil = resetPointSemuaCustomer(db, System.currentTimeMillis())
            // The earlier total is printed with no decimals, so 1234.6 shows as 1235.
            call.respond(
                BoAksiResponse(
                    success = true,
                    message = "Point dinolkan: ${hasil.baris} pelanggan " +
                        "(${"%.0f".format(hasil.totalPointSebelum)} point)"
                )
            )
        }
    }
}
