/*
 * Serves the stock-opname init request by reading the caller's email, resolving the store database
 * through tenant, and answering with the next opname number for the terminal, the location codes
 * and today's opname count. A blank email goes to gagalSo, and a missing database gets a 404 with
 * a failed BoAksiResponse. Both stop before any DAO call.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoStockOpnameRoutesInstallBoStockOpnameRoutesClosure1x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = emailPbDariCall(call)
            if (email.isBlank()) {
                gagalSo("email wajib diisi")
                return
            }
            // A missing or blank terminalId falls back to K1, and " k2 " becomes "k2".
            val terminalId = (call.request.queryParameters["terminalId"] ?: "K1").trim().ifBlank { "K1" }
            val db = tenant(registryService, email)
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(
                    BoAksiResponse(
                        success = false,
                        message = "Database toko tidak ditemukan",
                    ),
                )
                return
            }
            // The first ten characters of boSoSekarang() form the day prefix for both range
            // bounds.
            val hariIni = boSoSekarang().take(10)
            // Number of stock opnames recorded during the current day
            val opnameHariIni = db.stockOpnameDao().countFiltered(
                keyword = "",
                tglDari = "$hariIni 00:00:00",
                tglSampai = "$hariIni 23:59:59",
                adjustmentOnly = false,
            )
            call.respond(
                BoSoInitResponse(
                    success = true,
                    nextNoTrx = nomorOpnameBerikutnya(db, terminalId),
                    lokasiList = db.lokasiDao().selectAllList().map { it.kode }.ifEmpty { listOf("TK") },
                    opnameHariIni = opnameHariIni.toInt(),
                ),
            )
        }
    }
}
