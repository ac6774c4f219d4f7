/*
 * Decodes a service-ticket save request, finds the tenant database from the request's email and
 * writes the ticket inside one write transaction. Every branch answers with
 * BoSektorSimpanResponse, and each failure sets a status, responds through gagal and returns, so
 * one response is sent per call.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Simpan tiket servis dari body request ke database toko (tenant) milik email.
 *
 * Response: { ok, message, idTicket, noTicket }
 */

internal suspend fun RoutingContext.boSektorSimpan(registryService: RegistryService) {
    // When bodySektor yields null, the caller gets 400 before any email or database lookup.
    val req = bodySektor(call) { raw -> boSektorJson.decodeFromString<BoSektorServisSimpanRequest>(raw) } ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(BoSektorSimpanResponse(success = false, message = "Payload simpan tidak lengkap"))
        return
    }

    // Bongkar tenant dripad body.email. Tidak ada fallback global.
    val email = emailSektor(call, req.email)
    if (email.isBlank()) { gagal("email wajib diisi"); return }
    val db = tenant(registryService, email) ?: run {
        gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
        return
    }

    // Semua penulisan tiket servis dalam SATU transaksi.
    val versiSekarang = System.currentTimeMillis()
    val (entity, gagalSimpan) = dalamTransaksiTulis(
        db,
        BoSektorRoutesInstallBoSektorRoutesHasilClosure1x4x1(req, db, versiSekarang, email),
    )
    // A null entity or a failure message both count as failure, and the message falls back to
    // generic text when only the entity is missing.
    if (entity == null || gagalSimpan != null) {
        gagal(gagalSimpan ?: "Gagal menyimpan tiket servis")
        return
    }

    call.respond(BoSektorSimpanResponse(
        success       = true,
        message  = "Tiket servis ${entity.noTicket} tersimpan",
        id = entity.id,
        nomor = entity.noTicket,
    ))

}
/**
 * Defaults to 400, and only the missing-tenant case passes 404.
 */
private suspend fun RoutingContext.gagal(message: String, http: HttpStatusCode = HttpStatusCode.BadRequest) {
    call.response.status(http)
    call.respond(BoSektorSimpanResponse(success = false, message = message))
}
