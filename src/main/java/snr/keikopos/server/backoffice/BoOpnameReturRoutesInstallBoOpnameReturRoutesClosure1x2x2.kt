/*
 * Handles a back-office lookup of one sales return. It checks the email and transaction number,
 * finds the store's tenant from the email through the registry, and loads the return head and its
 * active detail lines. Every failure returns early with a false success flag, a message, a null
 * head and an empty list.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * A suspending route handler written as a function object, so it can be passed where a
 * RoutingContext lambda is expected.
 */
internal class BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x2x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // The email comes from the query string and noTrx from the route parameters. A missing
        // value becomes empty, so the blank check below catches it.
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val noTrx = call.parameters["noTrx"]?.trim().orEmpty()
        if (email.isBlank() || noTrx.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, BoReturDetailResponse(false, "email dan noTrx wajib diisi", null, emptyList()))
            return
        }

        // A null tenant means no store database matched the email.
        val tenant = boOpnameReturRoutesTenant(registryService, email)
        if (tenant == null) {
            call.respond(HttpStatusCode.NotFound, BoReturDetailResponse(false, "Database toko tidak ditemukan", null, emptyList()))
            return
        }

        val head = tenant.returJualDao().selectHeadByNoTrx(noTrx)
        if (head == null) {
            call.respond(HttpStatusCode.NotFound, BoReturDetailResponse(false, "Retur tidak ditemukan", null, emptyList()))
            return
        }
        // An empty detail list still gives a successful response.
        val details = tenant.returJualDao().selectDetailsByNoTrxAktif(noTrx)
        call.respond(
            BoReturDetailResponse(
                true,
                "",
                BoReturRow(
                    noTrx = head.noTrx,
                    tanggal = head.tanggal.orEmpty(),
                    // Falls back from the customer name to the customer field, then to "Umum"
                    pihak = head.namaCustomer?.trim().orEmpty().ifBlank { head.customer?.trim().orEmpty().ifBlank { "Umum" } },
                    nilai = n(head.nominal),
                    metodeBayar = head.metodeBayar?.trim().orEmpty().ifBlank { "Tunai" },
                    noFakturPotong = head.noFakturPotong.orEmpty(),
                    isDeleted = head.isDeleted
                ),
                details.map {
                    // The unit uses satuan2 and falls back to satuan when satuan2 is null or
                    // blank.
                    BoReturRincianRow(
                        idx = it.idx,
                        kodeBarang = it.kodeBarang.orEmpty(),
                        namaBarang = it.namaBarang.orEmpty(),
                        satuan = it.satuan2.orEmpty().ifBlank { it.satuan.orEmpty() },
                        qty = n(it.qty),
                        harga = n(it.harga),
                        subTotal = n(it.subHarga),
                        isDeleted = it.isDeleted
                    )
                }
            )
        )
    }
}
