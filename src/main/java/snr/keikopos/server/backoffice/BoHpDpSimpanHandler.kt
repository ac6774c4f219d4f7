/*
 * Saves a supplier down payment: it decodes and validates the request, finds the tenant database
 * by email, saves inside a write transaction and replies with the new id. Every failed step
 * replies through gagal and returns early.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

internal suspend fun handleBoHpDpSimpan(
    registryService: RegistryService,
    post: RoutingContext,
) {
    // A null request is answered as an incomplete payload.
    val request = bodyHp(post.call, ::decodeBoHpDpSimpanRequest)
    if (request == null) {
        post.gagal("Payload simpan tidak lengkap")
        return
    }

    val email = emailHp(post.call, request.email)
    if (email.isBlank()) {
        post.gagal("email wajib diisi")
        return
    }
    // Trimming makes a supplier of only spaces count as empty.
    val supplier = request.supplier.trim()

    if (supplier.isEmpty()) {
        post.gagal("Pilih Supplier terlebih dahulu")
        return
    }
    if (request.jumlah <= 0.0) {
        post.gagal("Nominal DP harus lebih besar dari 0")
        return
    }
    // The BG number is required only when metodeBayar is exactly "bg".
    if (request.metodeBayar == "bg" && request.noBG.isNullOrBlank()) {
        post.gagal("Metode BG: No. BG wajib diisi")
        return
    }

    val db = registryService.tenant(email)
    if (db == null) {
        post.gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
        return
    }

    // Yields the saved entity, or an error message when saving failed.
    val (saved, error) = db.dalamTransaksiTulis(
        BoHutangPiutangRoutesInstallBoHutangPiutangRoutesResultClosure1x3x3x1(request, db, email, supplier)
    )

    // A null entity and an error message each count as failure; the fallback text covers a null
    // entity with no error.
    if (saved == null || error != null) {
        post.gagal(error ?: "Gagal menyimpan uang muka")
        return
    }

    // The saved id is sent as both id and noTrx.
    post.call.respond(
        BoHpSimpanResponse(
            success = true,
            message = "Uang muka ${saved.id} tersimpan",
            id = saved.id,
            noTrx = saved.id,
        )
    )
}

private fun decodeBoHpDpSimpanRequest(text: String): BoHpDpSimpanRequest {
    return boHpJson.decodeFromString(BoHpDpSimpanRequest.serializer(), text)
}

private suspend fun RoutingContext.gagal(
    message: String,
    status: HttpStatusCode = HttpStatusCode.BadRequest,
) {
    // The status defaults to 400 Bad Request.
    call.response.status(status)
    call.respond(BoHpSimpanResponse(success = false, message = message))
}
