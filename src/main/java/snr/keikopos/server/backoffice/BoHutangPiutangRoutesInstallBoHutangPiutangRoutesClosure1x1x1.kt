/*
 * Answers a GET init request by resolving the caller's tenant database, then sending its bank list
 * and the next transaction number for a terminal; failed lookups get an error status and
 * BoHpInitResponse(false).
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Handler GET init: daftar bank + nomor transaksi berikutnya sesuai terminalId. */
internal class BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x1x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = emailPbDariCall(call)
            // A blank email ends with 400 before any tenant lookup.
            if (email.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoHpInitResponse(false))
                return
            }
            val rawTid = call.request.queryParameters["terminalId"] ?: "K1"
            // A missing or blank terminalId becomes "K1", and " K2 " becomes "K2".
            val terminalId = rawTid.trim().ifBlank { "K1" }

            val db = tenant(registryService, email)
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoHpInitResponse(false))
                return
            }
            val bankList = muatBoBankList(db)
            // The lambda lets nomorHpBerikutnya query piutangDao for the highest existing number
            // under whatever prefix it passes.
            val nomorTransaksi = nomorHpBerikutnya(
                { prefix -> db.piutangDao().getMaxNoTrxWithPrefix(prefix) },
                terminalId
            )
            call.respond(BoHpInitResponse(true, nomorTransaksi, bankList))
        }
    }
}
