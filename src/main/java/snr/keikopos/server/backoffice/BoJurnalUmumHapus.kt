/*
 * Handles a back-office request to delete a general journal entry. It reads the request, checks
 * the email and transaction number, and finds the store's database for that email. It then runs
 * the deletion inside a write transaction. Failures go through gagal, which sends a failure body
 * with an error status, and success sends a confirmation message.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

internal suspend fun RoutingContext.hapusJurnal(
    registryService: RegistryService
) {
    // A null body falls back to an empty request, so the blank checks below report the missing
    // field instead of failing.
    val req = bodyJurnal<BoJurnalUmumHapusRequest>(call) {
        boJurnalUmumJson.decodeFromString<BoJurnalUmumHapusRequest>(it)
    } ?: BoJurnalUmumHapusRequest()
    val email = emailJurnal(call, req.email)
    // Trimming makes a whitespace-only number count as blank.
    val noTrx = req.noTrx.trim()
    if (email.isBlank()) return gagal("email wajib diisi")
    if (noTrx.isBlank()) return gagal("noTrx wajib diisi")
    val db = tenant(registryService, email)
        ?: return gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
    // Returns an error message, or null when the journal was deleted.
    val hasil = db.dalamTransaksiTulis(BoJurnalUmumRoutesInstallBoJurnalUmumRoutesHasilClosure1x5x1(db, noTrx))
    // Every non-null message is reported as 409 Conflict.
    if (hasil != null) return gagal(hasil, HttpStatusCode.Conflict)
    call.respond(
        BoJurnalUmumHapusResponse(
            success = true,
            message = "Jurnal $noTrx berhasil dihapus"
        )
    )
}

private suspend fun RoutingContext.gagal(
    message: String,
    status: HttpStatusCode = HttpStatusCode.BadRequest
) {
    // The status is set first, so the failure body is not sent with the default success status.
    call.response.status(status)
    call.respond(BoJurnalUmumHapusResponse(success = false, message = message))
}
