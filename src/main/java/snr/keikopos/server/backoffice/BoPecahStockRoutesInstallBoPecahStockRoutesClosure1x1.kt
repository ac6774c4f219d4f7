/*
 * Answers the pecah stock init request: finds the tenant database from the caller's email, then
 * returns the next number for the terminal, the location codes and the store's HPP method code. A
 * blank email gets 400 and an unknown tenant gets 404, both with a false response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.hpp.MetodeHpp

/** Handler init pecah stock: nomor berikutnya per terminal, daftar lokasi, dan metode HPP toko. */
internal class BoPecahStockRoutesInstallBoPecahStockRoutesClosure1x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailPbDariCall(call)
            if (email.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, BoPecahInitResponse(false))
                return
            }
            // A missing, blank or whitespace-only terminalId falls back to "K1".
            val terminalId = call.request.queryParameters["terminalId"]?.trim()?.ifBlank { "K1" } ?: "K1"
            val db = installBoPecahStockRoutesTenant(registryService, email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound, BoPecahInitResponse(false))
                return
            }
            // Null values become empty strings; a duplicate kode keeps its last row.
            val setelan = db.settingTokoDao().selectAll().associate { it.kode to it.nilai.orEmpty() }
            val nomorBerikutnya = nomorPecahStockBerikutnya(db, terminalId)
            // An empty location table still yields the single code "TK".
            val dropdownLokasi = db.lokasiDao().selectAllList()
                .map { it.kode }
                .ifEmpty { listOf("TK") }
            // A missing hpp.metode key passes null to dariKode.
            val metodeHpp = MetodeHpp.dariKode(setelan["hpp.metode"]).kode
            call.respond(
                BoPecahInitResponse(
                    true,
                    nomorBerikutnya,
                    dropdownLokasi,
                    metodeHpp,
                ),
            )
        }
    }
}
