/*
 * Serves one stock-split transaction to the backoffice. It reads the store email from the call and
 * the noTrx parameter, opens that store's database through the registry, then loads the head and
 * its details by noTrx. Each failed step ends the request through gagal, which replies with
 * success false, a null head and no details.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.server.RegistryService

internal class BoPecahDetailHandler(
    private val registryService: RegistryService
) {
    suspend operator fun invoke(context: RoutingContext) {
        val email = context.call.emailPbDariCall()
        // A missing parameter becomes an empty string, so the blank check below rejects it as it
        // does a whitespace-only value.
        val noTrx = context.call.parameters["noTrx"]?.trim().orEmpty()

        if (email.isBlank() || noTrx.isBlank()) {
            context.gagal("email dan noTrx wajib diisi", HttpStatusCode.BadRequest)
            return
        }

        // The return inside run leaves invoke, so nothing is read after a failed lookup.
        val db = tenant(registryService, email) ?: run {
            context.gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
            return
        }

        val head = db.pecahStockDao().selectHeadByNoTrx(noTrx) ?: run {
            context.gagal("Pecah stok tidak ditemukan", HttpStatusCode.NotFound)
            return
        }

        // Detail aktif saja.
        val details = db.pecahStockDao().selectDetailsByNoTrx(noTrx)
            .filter { it.isDeleted == 0 }

        // Null head and detail fields are sent as empty text or zero. The head's isDeleted is
        // passed through as it is, so a deleted head is still returned, unlike deleted details.
        context.call.respond(
            BoPecahDetailResponse(
                success = true,
                message = "",
                head = BoPecahRiwayatRow(
                    noTrx = head.noTrx,
                    tanggal = head.tanggal ?: "",
                    lokasi = head.lokasi ?: "",
                    totalNilai = head.totalNilai ?: 0.0,
                    totalItem = head.totalItem ?: 0,
                    keterangan = head.keterangan ?: "",
                    userId = head.userId ?: "",
                    isDeleted = head.isDeleted
                ),
                details = details.map { detail ->
                    BoPecahDetailItem(
                        id = detail.id,
                        idx = detail.idx,
                        jenis = detail.jenis,
                        tanggal = detail.tanggal ?: "",
                        kodeBarang = detail.kodeBarang ?: "",
                        namaBarang = detail.namaBarang ?: "",
                        hpp = detail.hpp ?: 0.0,
                        qty = detail.qty ?: 0.0,
                        satuan = detail.satuan ?: "",
                        subTotal = detail.subTotal ?: 0.0,
                        lokasi = detail.lokasi ?: "",
                        isDeleted = detail.isDeleted
                    )
                }
            )
        )
    }

    private suspend fun RoutingContext.gagal(message: String, status: HttpStatusCode) {
        // The status is set before responding so the error body is sent with it rather than as OK.
        call.response.status(status)
        call.respond(
            BoPecahDetailResponse(
                success = false,
                message = message,
                head = null,
                details = emptyList()
            )
        )
    }
}
