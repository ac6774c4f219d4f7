/*
 * Lists the sales invoices that one party still has open. Both the caller's email and the trimmed
 * pihak query parameter must be non-blank. The email then selects the store database. The handler
 * reads one snapshot of all sales heads, keeps the matching open ones and returns them as rows.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.flow.first
import snr.keikopos.server.RegistryService

/**
 * Nota penjualan dengan sisa faktur &gt; 0 untuk pihak tertentu.
 */
internal class BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x1x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = emailPbDariCall(call)
        val pihak = call.request.queryParameters["pihak"].orEmpty().trim()
        // Trimming happens first, so a pihak made only of spaces is rejected here with 400.
        if (email.isBlank() || pihak.isBlank()) {
            call.respond(
                HttpStatusCode.BadRequest,
                BoHpFakturListResponse(success = false, message = "email dan pihak wajib diisi"),
            )
            return
        }
        val db = installBoHutangPiutangRoutesTenant(registryService, email)
        if (db == null) {
            call.respond(
                HttpStatusCode.NotFound,
                BoHpFakturListResponse(success = false, message = "Database toko tidak ditemukan"),
            )
            return
        }
        // first() takes one emission of the head stream. A head whose sisaFaktur is null falls
        // back to sisa before hp() is applied, both in the filter and in the row.
        val rows = db.jualDao().selectAllHeads().first()
            .filter { head ->
                head.customer == pihak &&
                    head.isDeleted == 0 &&
                    (head.sisaFaktur ?: head.sisa).hp() > 0.0
            }
            .map { head ->
                BoHpFakturRow(
                    id = head.id,
                    noTrx = head.noTrx,
                    tanggal = head.tanggal.orEmpty(),
                    total = head.total,
                    // Sisa faktur, atau sisa bila sisa faktur belum diisi.
                    sisa = (head.sisaFaktur ?: head.sisa).hp(),
                )
            }
        // When no head matches, the response still reports success, with an empty items list.
        call.respond(BoHpFakturListResponse(success = true, items = rows))
    }
}
