package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Lists a supplier's purchase invoices that still have an outstanding balance,
 * as candidates for a purchase return.
 */
internal class BoReturBeliRoutesInstallBoReturBeliRoutesClosure1x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.emailPbDariCall()
            if (email.isBlank()) {
                gagalRb("email wajib diisi")
                return
            }
            // The supplier is trimmed here and on each row, so the match is exact apart from
            // surrounding spaces.
            val supplier = call.request.queryParameters["supplier"].orEmpty().trim()
            if (supplier.isBlank()) {
                gagalRb("supplier wajib diisi")
                return
            }
            // A missing tenant database answers 404, unlike the blank email or supplier cases
            // above.
            val db = tenant(registryService, email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            // The supplier is passed as the query, so the first 200 invoice heads already
            // narrow to that supplier; the exact supplier and balance filters apply after that
            // page.
            val rows = db.beliDao()
                .selectRiwayatHeadsHalaman(
                    includeVoid = false,
                    dariBatas = null,
                    sampaiBatas = null,
                    q = supplier,
                    limit = 200,
                    offset = 0,
                )
                .filter { nRb(it.sisa) > 0.0 && it.supplier?.trim() == supplier }
                .map {
                    // The balance shown prefers sisaFaktur and falls back to sisa. Rows are kept
                    // on sisa alone, which is greater than zero.
                    BoReturBeliFakturRow(
                        noTrx = it.noTrx,
                        tanggal = it.tanggal.orEmpty(),
                        namaSupplier = it.namaSupplier.orEmpty(),
                        total = nRb(it.total),
                        sisa = nRb(it.sisaFaktur ?: it.sisa),
                    )
                }
            call.respond(BoReturBeliFakturListResponse(true, rows))
        }
    }
}
