/*
 * Serves the back-office detail of one stock transfer. It checks the email and noTrx, resolves the
 * store's tenant database through RegistryService, loads the transfer head and then its detail
 * rows, and answers with one BoTransferDetailResponse. Every failure goes through respondFailure,
 * which sends success false, a null head and an empty details list.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import snr.keikopos.server.RegistryService

/** Detail transfer stok: head beserta baris detail yang belum terhapus */
internal class TransferDetailRouteHandler(
    private val registryService: RegistryService
) {
    suspend operator fun invoke(call: ApplicationCall) {
        val email = emailPbDariCall(call)
        // A missing noTrx parameter becomes an empty string, so the blank check below rejects it
        // with 400.
        val noTrx = call.parameters["noTrx"]?.trim().orEmpty()
        if (email.isBlank() || noTrx.isBlank()) {
            respondFailure(call, "email dan noTrx wajib diisi", HttpStatusCode.BadRequest)
            return
        }
        // A null database means no store database was found for this email, so the request ends
        // with 404.
        val db = tenantDatabase(registryService, email)
        if (db == null) {
            respondFailure(call, "Database toko tidak ditemukan", HttpStatusCode.NotFound)
            return
        }
        val dao = db.transferStockDao()
        // The head is checked before the details, so an unknown noTrx returns 404 instead of an
        // empty detail list.
        val head = dao.selectHeadByNoTrx(noTrx)
        if (head == null) {
            respondFailure(call, "Transfer tidak ditemukan", HttpStatusCode.NotFound)
            return
        }
        // Only rows whose isDeleted is exactly 0 are returned.
        val details = db.transferStockDao().selectDetailsByNoTrx(noTrx).filter { it.isDeleted == 0 }

        call.respond(
            BoTransferDetailResponse(
                success = true,
                message = "",
                head = BoTransferRiwayatRow(
                    noTrx = head.noTrx,
                    tanggal = head.tanggal ?: "",
                    lokasiAsal = head.lokasiAsal ?: "",
                    lokasiTujuan = head.lokasiTujuan ?: "",
                    total = head.total ?: 0.0,
                    totalItem = head.totalItem ?: 0,
                    keterangan = head.keterangan ?: "",
                    userId = head.userId ?: "",
                    isDeleted = head.isDeleted
                ),
                details = details.map { d ->
                    // konversi yang kosong atau tidak positif dianggap 1
                    val k = d.konversi?.takeIf { it > 0.0 } ?: 1.0
                    // A missing qty counts as 0.
                    val q = d.qty ?: 0.0
                    // qtyInput turns the stored qty back into input units; for example qty 24 with
                    // konversi 12 gives 2, while a null or zero konversi gives k = 1 and qtyInput
                    // 24.
                    BoTransferDetailItem(
                        id = d.id,
                        idx = d.idx,
                        tanggal = d.tanggal ?: "",
                        kodeBarang = d.kodeBarang ?: "",
                        namaBarang = d.namaBarang ?: "",
                        hpp = d.hpp ?: 0.0,
                        qty = q,
                        qtyInput = q / k,
                        konversi = k,
                        satuan = d.satuan ?: "",
                        satuan2 = d.satuan2 ?: "",
                        lokasiAsal = d.lokasiAsal ?: "",
                        lokasiTujuan = d.lokasiTujuan ?: "",
                        varianId = d.varianId,
                        unitId = d.unitId,
                        noBatch = d.noBatch,
                        isDeleted = d.isDeleted
                    )
                }
            )
        )
    }

    private suspend fun respondFailure(
        call: ApplicationCall,
        message: String,
        status: HttpStatusCode
    ) {
        // The status is set before respond, so the failure body is sent with that code.
        call.response.status(status)
        call.respond(BoTransferDetailResponse(success = false, message = message, head = null, details = emptyList()))
    }
}
