/*
 * Saves a back-office production order (SPK) from a JSON request: it decodes the body, checks the
 * email, product code and planned quantity, finds the store's database, then runs the save in a
 * write transaction. On success it replies with the new order's id and number; each failure
 * replies with a false flag and a message.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

internal suspend fun boSektorSimpanHandler(registryService: RegistryService, post: RoutingContext) {
    val req = bodySektor<BoSektorSpkSimpanRequest>(post.call) {
        boSektorJson.decodeFromString(BoSektorSpkSimpanRequest.serializer(), it)
    } ?: run {
        post.call.response.status(HttpStatusCode.BadRequest)
        post.call.respond(BoSektorSimpanResponse(false, "Payload simpan tidak lengkap"))
        return
    }

    val email = emailSektor(post.call, req.email)
    if (email.isBlank()) return post.gagal("email wajib diisi")

    val kodeProduk = sektorBersih(req.kodeProduk)
    if (kodeProduk.isEmpty()) return post.gagal("Produk jadi wajib diisi")

    // Zero or negative quantities are rejected, so 0.0 fails and 0.5 passes.
    if (req.qtyRencana <= 0.0) return post.gagal("Qty rencana harus lebih dari 0")

    val db = tenant(registryService, email) ?: return post.gagal(
        message = "Database toko tidak ditemukan",
        http = HttpStatusCode.NotFound
    )

    // Read once, before the transaction, and handed into the save as its version value.
    val versiSekarang = System.currentTimeMillis()

    // Saves the production order inside a write transaction; yields (entity, error message)
    val hasilSimpan = dalamTransaksiTulis(
        db,
        BoSektorRoutesInstallBoSektorRoutesHasilSimpanClosure3x4x1(req, db, versiSekarang, email, kodeProduk)
    )
    val (entity, gagalSimpan) = hasilSimpan
    // A null entity with no error message still fails, with the default text.
    if (entity == null || gagalSimpan != null) return post.gagal(gagalSimpan ?: "Gagal menyimpan SPK")

    post.call.respond(
        BoSektorSimpanResponse(
            true,
            "SPK ${entity.noSpk} tersimpan",
            entity.id,
            entity.noSpk
        )
    )
}

/**
 * Replies with 400 unless a status is given; only the missing-database case passes 404.
 */
private suspend fun RoutingContext.gagal(message: String, http: HttpStatusCode = HttpStatusCode.BadRequest) {
    call.response.status(http)
    call.respond(BoSektorSimpanResponse(false, message))
}
