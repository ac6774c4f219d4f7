/*
 * Serves a route handler that returns one purchase transaction from the store database found by
 * email: its header plus its active detail rows. It checks the two inputs, finds the tenant
 * database, loads the header, and only then reads the details. Each failure stops early with a
 * BoTrxDetailResponse that has success false, a message, a null kepala and an empty rincian. On
 * success, nullable header and detail values are mapped to non-null fields, with text fallbacks.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Handler: purchase transaction detail (head + active detail rows) for one tenant.
internal class BoTransaksiRoutesInstallBoTransaksiRoutesClosure1x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) = with(routingContext) {
        // Email comes from the query string while noTrx comes from the call parameters; both are
        // trimmed, and a missing value becomes empty so the blank check below catches it.
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val noTrx = call.parameters["noTrx"]?.trim().orEmpty()
        if (email.isBlank() || noTrx.isBlank()) {
            call.respond(
                status = HttpStatusCode.BadRequest,
                message = BoTrxDetailResponse(
                    success = false,
                    message = "email dan noTrx wajib diisi",
                    kepala = null,
                    rincian = emptyList(),
                ),
            )
            // Returning here is required, or the handler would go on and try to respond a second
            // time.
            return
        }

        // A null result is treated as an unknown store and answered with 404.
        val tenantDb = tenant(registryService, email)
        if (tenantDb == null) {
            call.respond(
                status = HttpStatusCode.NotFound,
                message = BoTrxDetailResponse(
                    success = false,
                    message = "Database toko tidak ditemukan",
                    kepala = null,
                    rincian = emptyList(),
                ),
            )
            return
        }

        val head = tenantDb.beliDao().selectHeadByNoTrx(noTrx)
        if (head == null) {
            call.respond(
                status = HttpStatusCode.NotFound,
                message = BoTrxDetailResponse(
                    success = false,
                    message = "Transaksi tidak ditemukan",
                    kepala = null,
                    rincian = emptyList(),
                ),
            )
            return
        }

        // Details are read only after the header is found; totalQty below is summed from these
        // same rows, so it is zero when no active rows come back.
        val details = tenantDb.beliDao().selectDetailsByNoTrxAktif(noTrx)
        // Computed once so that the sisa field and the payment status use the same value.
        val sisa = n(head.sisa)
        // The display name falls back from the trimmed supplier name to the supplier code, then to
        // "(Tanpa Supplier)": namaSupplier "  " with supplier "S01" gives "S01". Satuan prefers
        // satuan2 unless it is blank, and harga is taken from hpp.
        call.respond(
            BoTrxDetailResponse(
                success = true,
                message = "",
                kepala = BoTrxKepala(
                    noTrx = head.noTrx,
                    tanggal = head.tanggal.orEmpty(),
                    customer = head.supplier.orEmpty(),
                    namaCustomer = head.namaSupplier?.trim().takeIf { !it.isNullOrBlank() }
                        ?: head.supplier?.trim().takeIf { !it.isNullOrBlank() }
                        ?: "(Tanpa Supplier)",
                    total = n(head.total),
                    discAkhir = n(head.discAkhir),
                    tunai = n(head.tunai),
                    nonTunai = n(head.nonTunai),
                    sisa = sisa,
                    totalQty = details.sumOf { n(it.qty) },
                    statusBayar = statusBayarDari(sisa = sisa, lunas = head.lunas),
                    metodeBayar = head.metodeBayar?.trim().takeIf { !it.isNullOrBlank() } ?: "Tunai",
                    userId = head.userId?.trim().takeIf { !it.isNullOrBlank() } ?: "(admin)",
                    deleted = head.isDeleted,
                ),
                rincian = details.map { detail ->
                    BoTrxRincianRow(
                        idx = detail.idx,
                        kodeBarang = detail.kodeBarang.orEmpty(),
                        namaBarang = detail.namaBarang.orEmpty(),
                        satuan = detail.satuan2.orEmpty().ifBlank { detail.satuan.orEmpty() },
                        qty = n(detail.qty),
                        harga = n(detail.hpp),
                        disc = n(detail.subDiscount),
                        subTotal = n(detail.subTotal),
                    )
                },
            ),
        )
    }
}
