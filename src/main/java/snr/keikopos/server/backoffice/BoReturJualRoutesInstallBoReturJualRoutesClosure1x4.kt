/*
 * Answers a request for one sales invoice's return data. It checks the caller's email and the
 * noTrx parameter, finds that caller's tenant database, and responds with the invoice head and its
 * line items. Each failed check ends the handler early with an error response, so no later step
 * runs on a missing tenant or invoice.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoReturJualRoutesInstallBoReturJualRoutesClosure1x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailPbDariCall(call)
            if (email.isBlank()) {
                return gagalRj("email wajib diisi")
            }
            val noTrx = call.parameters["noTrx"]?.trim().orEmpty()
            if (noTrx.isBlank()) return gagalRj("noTrx wajib diisi")
            // A missing tenant is answered here directly with 404 and a BoAksiResponse, rather
            // than through gagalRj.
            val db = tenant(registryService, email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val h = db.jualDao().selectHeadByNoTrx(noTrx)
            if (h == null) {
                return gagalRj("Nota tidak ditemukan: $noTrx", HttpStatusCode.NotFound)
            }
            // Details are read only after the head exists, so an unknown noTrx never reaches this
            // query.
            val details = db.jualDao().selectDetailsByNoTrx(noTrx)
            // sisa uses sisaFaktur and falls back to sisa only when sisaFaktur is null, and nRj is
            // applied to both total and sisa.
            val head = BoReturJualFakturRow(
                noTrx = h.noTrx,
                tanggal = h.tanggal ?: "",
                namaCustomer = h.namaCustomer ?: "",
                total = h.total.nRj(),
                sisa = (h.sisaFaktur ?: h.sisa).nRj()
            )
            call.respond(
                BoReturJualFakturDetailResponse(
                    success = true,
                    head = head,
                    items = details.map { d ->
                        // Conversion factor falls back to 1 when missing or not positive
                        val k = (d.konversi ?: 1.0).takeIf { it > 0 } ?: 1.0
                        BoReturJualFakturDetailItem(
                            idx = d.idx,
                            kodeBarang = d.kodeBarang ?: "",
                            namaBarang = d.namaBarang ?: "",
                            satuan = d.satuan,
                            satuan2 = d.satuan2,
                            qty = d.qty.nRj(),
                            hpp = d.hpp.nRj(),
                            harga = (d.harga.nRj() - d.discount.nRj()).coerceAtLeast(0.0),
                            subTotal = d.subTotal.nRj(),
                            konversi = k,
                            varianId = d.varianId,
                            noBatch = d.noBatch,
                            unitId = d.unitId
                        )
                    }
                )
            )
        }
    }
}
