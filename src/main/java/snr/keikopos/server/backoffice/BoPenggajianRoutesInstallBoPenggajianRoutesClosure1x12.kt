/*
 * Handles a POST that soft-deletes one salary payment in the store tied to an email. The request
 * is parsed and validated, then resolved to that store's database. The row is looked up and
 * rewritten with its delete flag set. Each failure ends with a BoAksiResponse and an early return.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** POST handler that soft-deletes one salary payment by id. */
internal class BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x12(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        context.boPenggajianPost(registryService)
    }
}

private suspend fun RoutingContext.boPenggajianPost(registryService: RegistryService) {
    val body = bodyPenggajian(call) { boPenggajianJson.decodeFromString<BoIdRequest>(it) }
        ?: BoIdRequest(emailPbDariCall(call), "")
    val email = emailPenggajian(call, body.email)
    // Trimming means an id of only spaces counts as blank.
    val id = body.id.trim()
    if (email.isBlank() || id.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(BoAksiResponse(false, "email dan id wajib diisi"))
        return
    }
    // The store database is chosen by the resolved email; null means no database exists for it.
    val db = installBoPenggajianRoutesTenant(registryService, email)
    if (db == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
        return
    }
    val dao = db.gajiBayarDao()
    val row = dao.selectById(id)
    if (row == null) {
        // 404 untuk id yang tidak dikenal di toko ini.
        call.response.status(HttpStatusCode.NotFound)
        call.respond(BoAksiResponse(false, "Pembayaran gaji tidak ditemukan"))
        return
    }
    if (row.isDeleted == 1) {
        // Sudah terhapus — kembalikan sukses tanpa perubahan (idempoten).
        call.respond(BoAksiResponse(true, "Pembayaran gaji sudah dalam status terhapus"))
        return
    }
    // Copy dengan rowVersion baru + isDeleted=1 — tanpa mutasi field domain lain.
    val hapus = row.copy(
        isDeleted = 1,
        rowVersion = versiBaru(row.rowVersion),
        syncedMasukHost = RegistryService.isSyncedMasukHost(email),
    )
    // The row is written back with the flag set instead of being removed.
    db.gajiBayarDao().upsert(hapus)
    // A null employee name leaves an empty gap in the message.
    call.respond(BoAksiResponse(true, "Pembayaran gaji ${row.namaKaryawan ?: ""} dihapus"))
}
