/*
 * Answers a request for one supplier's unpaid purchase invoices in the caller's store database.
 * The email and the "pihak" query value are checked first, then the tenant database is resolved,
 * and each failure ends with an error response. Purchase headers are then read, filtered in memory
 * and mapped to BoHpFakturRow items.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.flow.first
import snr.keikopos.server.RegistryService

// ────────────────────────────────────────────────────────────
// Handler
// ────────────────────────────────────────────────────────────
internal class BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x2x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend operator fun invoke(context: RoutingContext) = with(context) {
        val email = emailPbDariCall(call)
        // A missing parameter becomes an empty string, and whitespace is trimmed, so an absent or
        // blank value is rejected at the check below.
        val pihak = call.request.queryParameters["pihak"]?.trim().orEmpty()
        if (email.isBlank() || pihak.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, BoHpFakturListResponse(success = false, message = "email dan pihak wajib diisi"))
            return@with
        }
        // A null from tenant ends the request with 404 before any DAO call is made.
        val db = tenant(registryService, email) ?: run {
            call.respond(HttpStatusCode.NotFound, BoHpFakturListResponse(success = false, message = "Database toko tidak ditemukan"))
            return@with
        }
        // Only the first emission of the flow is taken, so this reads a single snapshot of all
        // headers.
        val semua = db.beliDao().selectAllHeads().first()
        // Keeps rows whose supplier matches pihak exactly, that are not deleted and whose balance
        // is above zero; when sisaFaktur is null, sisa is used both here and for the row's sisa.
        val faktur = semua
            .filter { it.supplier == pihak && it.isDeleted == 0 && (it.sisaFaktur ?: it.sisa).hp() > 0.0 }
            .map { h ->
                BoHpFakturRow(
                    id = h.id,
                    noTrx = h.noTrx,
                    tanggal = h.tanggal ?: "",
                    total = h.total.hp(),
                    sisa = (h.sisaFaktur ?: h.sisa).hp()
                )
            }
        // An empty match list still answers success with no items.
        call.respond(BoHpFakturListResponse(success = true, items = faktur))
    }

}
