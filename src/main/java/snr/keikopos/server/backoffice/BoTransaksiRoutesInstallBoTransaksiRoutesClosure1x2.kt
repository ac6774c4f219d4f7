/*
 * Serves the detail of a single sales transaction for one store's database, as a suspend handler
 * invoked with a RoutingContext. It reads the store email from the query string and noTrx from the
 * path. It resolves the store database via tenant, then loads the transaction header and its line
 * items from jualDao. It returns either an error response with an empty item list or a summary
 * block plus one row per item.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Detail SATU transaksi: header satu blok ringkasan + rincian barang.
 */
internal class BoTransaksiRoutesInstallBoTransaksiRoutesClosure1x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    /**
     * Each failure sets the HTTP status first, responds with success false and no header, then
     * returns early, so later steps always see valid inputs and an existing header.
     */
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // Missing or whitespace-only parameters both trim to an empty string, so the single
            // isBlank check below rejects either case with 400.
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val noTrx = call.parameters["noTrx"]?.trim().orEmpty()
            if (email.isBlank() || noTrx.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoTrxDetailResponse(false, "email dan noTrx wajib diisi", null, emptyList()))
                return
            }
            // A null result from tenant means no database matches the email, which is answered
            // with 404.
            val tenantDb = tenant(registryService, email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoTrxDetailResponse(false, "Database toko tidak ditemukan", null, emptyList()))
                return
            }
            val head = tenantDb.jualDao().selectHeadByNoTrx(noTrx) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoTrxDetailResponse(false, "Transaksi tidak ditemukan", null, emptyList()))
                return
            }
            // Details are queried only after the header exists. If there are no items, the call
            // still succeeds with empty rincian and totalQty 0.
            val details = tenantDb.jualDao().selectDetailsByNoTrx(noTrx)

            // Computed once so the reported sisa and the value passed to statusBayarDari always
            // agree.
            val sisa = n(head.sisa)
            call.respond(
                BoTrxDetailResponse(
                    success = true,
                    message = "",
                    kepala = BoTrxKepala(
                        noTrx = head.noTrx,
                        tanggal = head.tanggal.orEmpty(),
                        customer = head.customer.orEmpty(),
                        namaCustomer = head.namaCustomer?.trim().orEmpty().ifBlank { "Umum" },
                        total = head.total,
                        discAkhir = n(head.discAkhir),
                        tunai = n(head.tunai),
                        nonTunai = n(head.nonTunai),
                        sisa = sisa,
                        totalQty = details.sumOf { n(it.qty) },
                        statusBayar = statusBayarDari(sisa, head.lunas),
                        metodeBayar = head.metodeBayar?.trim().orEmpty().ifBlank { "Tunai" },
                        userId = head.userId?.trim().orEmpty().ifBlank { "(admin)" },
                        deleted = head.isDeleted,
                    ),
                    rincian = details.map {
                        // The unit prefers satuan2 and falls back to satuan when satuan2 is null
                        // or blank.
                        BoTrxRincianRow(
                            idx = it.idx,
                            kodeBarang = it.kodeBarang.orEmpty(),
                            namaBarang = it.namaBarang.orEmpty(),
                            satuan = it.satuan2.orEmpty().ifBlank { it.satuan.orEmpty() },
                            qty = n(it.qty),
                            harga = n(it.harga),
                            disc = n(it.subDiscount),
                            subTotal = n(it.subTotal),
                        )
                    },
                ),
            )
        }
    }
}
