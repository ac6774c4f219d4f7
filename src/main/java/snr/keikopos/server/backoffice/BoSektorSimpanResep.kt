/*
 * Handles a request to save a recipe by decoding the payload, finding the store database by email
 * and running the save in a write transaction. Every failure goes through gagal, which replies
 * with success false and an error status.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.decodeFromString
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

internal suspend fun RoutingContext.simpanResep(registryService: RegistryService) {
    // A null decode result ends the request with a 400 response.
    val req = call.bodySektor { boSektorJson.decodeFromString<BoSektorResepSimpanRequest>(it) } ?: return gagal("Payload simpan tidak lengkap")
    val email = call.emailSektor(req.email)
    if (email.isBlank()) return gagal("email wajib diisi")
    // No database for this email gives 404 instead of the default 400.
    val db = tenant(registryService, email) ?: return gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
    // The current epoch-millisecond time is passed into the save as its version value.
    val versiSekarang = System.currentTimeMillis()
    // The write transaction yields the saved entity and, on failure, an error message.
    val (entity, gagalSimpan) = db.dalamTransaksiTulis(BoSektorRoutesInstallBoSektorRoutesHasilClosure2x4x1(req, db, versiSekarang, email))
    // A null entity or any error message counts as failure, with a generic message if none was
    // given.
    if (entity == null || gagalSimpan != null) return gagal(gagalSimpan ?: "Gagal menyimpan resep")
    call.respond(BoSektorSimpanResponse(true, "Resep ${entity.noResep} tersimpan", entity.id, entity.noResep))
}

/**
 * The status is set before respond, so the error body goes out with it.
 */
private suspend fun RoutingContext.gagal(message: String, http: HttpStatusCode = HttpStatusCode.BadRequest) {
    call.response.status(http)
    call.respond(BoSektorSimpanResponse(false, message))
}
