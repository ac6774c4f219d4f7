/*
 * Handles a Back Office request to delete a sales order. It finds the store database from the
 * caller's email, reads the order number from a JSON body, and allows deletion only for an OPEN
 * order without a transaction number. Each failed check sends an error response and returns early.
 * Only after every check passes is the deletion run in a write transaction, followed by a success
 * response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Rute "Hapus Sales Order" dari Back Office. Hanya SO berstatus OPEN yang belum diproses
 * (belum punya nomor transaksi) yang bisa dihapus.
 */
internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x17(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(post: RoutingContext) {
        val email = post.emailDariCall()
        if (email.isBlank()) {
            post.respondGagal("email wajib diisi")
            return
        }
        // A null result means no store database matches this email, and that case answers 404
        // rather than the generic failure.
        val db = tenant(registryService, email)
        if (db == null) {
            post.call.respond(
                HttpStatusCode.NotFound,
                BoPenjualanAksiResponse(false, "Database toko tidak ditemukan"),
            )
            return
        }
        // Body kosong atau tidak valid dianggap tidak ada payload
        val req = try {
            val teks = post.call.receiveText()
            if (teks.isBlank()) {
                null
            } else {
                boJson.decodeFromString(BoPenjualanSoHapusRequest.serializer(), teks)
            }
        } catch (_: Exception) {
            null
        }
        // A blank body, malformed JSON and any exception while reading all become null here, so
        // one message covers them.
        if (req == null) {
            post.respondGagal("Payload tidak lengkap")
            return
        }

        val head = db.jualOrderHeadDao().selectByNoOrder(req.noOrder)
        if (head == null) {
            post.respondGagal("SO tidak ditemukan: ${req.noOrder}", HttpStatusCode.NotFound)
            return
        }
        // For example, an OPEN order with noTrx "T1" is rejected, as is any non-OPEN order even
        // with a blank noTrx.
        if (head.status != "OPEN" || !head.noTrx.isNullOrBlank()) {
            post.respondGagal("Hanya SO berstatus OPEN yang belum diproses yang bisa dihapus.")
            return
        }

        // The already-fetched head is passed in, and the success response below is sent only if
        // this call returns without throwing.
        dalamTransaksiTulis(db, BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x17x1(db, head, req))

        post.call.respond(BoPenjualanAksiResponse(true, "SO dihapus"))
    }
}
