/*
 * Serves one purchase invoice for a purchase return, looked up by noTrx. It checks the email and
 * noTrx, finds the store's database through the registry, and reads the header and its active
 * detail lines from the purchase DAO. It then maps them into response rows, passing each amount
 * through nRb, and responds with success true. Each failed check sends its own response and
 * returns at once, so later steps never run.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Mengembalikan baris beli_head beserta detail aktifnya untuk satu noTrx (dipakai saat retur beli).
 */
internal class BoReturBeliRoutesInstallBoReturBeliRoutesClosure1x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val call = this.call
            val emailPb = emailPbDariCall(call)
            if (emailPb.isBlank()) {
                gagalRb("email wajib diisi")
                return
            }
            // A missing or whitespace-only noTrx becomes an empty string, so it is caught by the
            // blank check below.
            val noTrx = call.parameters["noTrx"]?.trim().orEmpty()
            if (noTrx.isBlank()) {
                gagalRb("noTrx wajib diisi")
                return
            }
            // An unknown store answers 404 with BoAksiResponse directly, not through gagalRb.
            val db = tenant(registryService, emailPb) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val head = db.beliDao().selectHeadByNoTrx(noTrx)
                ?: run {
                    gagalRb("Nota tidak ditemukan: $noTrx", HttpStatusCode.NotFound)
                    return
                }
            val det = db.beliDao().selectDetailsByNoTrxAktif(noTrx)
            // The remaining amount uses sisaFaktur when it is present and falls back to sisa only
            // when it is null.
            val headDto = BoReturBeliFakturRow(
                noTrx = head.noTrx,
                tanggal = head.tanggal.orEmpty(),
                namaSupplier = head.namaSupplier.orEmpty(),
                total = nRb(head.total),
                sisa = nRb(head.sisaFaktur ?: head.sisa),
            )
            // A konversi that is null, zero or negative becomes 1.0 (0.0 gives 1.0, 12.0 stays
            // 12.0). The last positional argument is always null.
            val detailDto = det.map { d ->
                BoReturBeliFakturDetailItem(
                    idx = d.idx,
                    kodeBarang = d.kodeBarang.orEmpty(),
                    namaBarang = d.namaBarang.orEmpty(),
                    satuan = d.satuan,
                    satuan2 = d.satuan2,
                    qty = nRb(d.qty),
                    hpp = nRb(d.hpp),
                    subTotal = nRb(d.subTotal),
                    konversi = d.konversi?.takeIf { it > 0.0 } ?: 1.0,
                    varianId = d.varianId,
                    noBatch = d.noBatch,
                    null,
                )
            }
            call.respond(
                BoReturBeliFakturDetailResponse(
                    success = true,
                    head = headDto,
                    items = detailDto,
                ),
            )
        }
    }
}
