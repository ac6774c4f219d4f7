/*
 * Saves an operational cost entry from a JSON request: it validates the payload, resolves the
 * store database from the email, runs the save inside dalamTransaksiTulis and replies with a
 * BoBiayaOpsSimpanResponse, and gagal sends every failure reply.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

internal suspend fun RoutingContext.handleBoBiayaOpsSimpan(registryService: RegistryService) {
    val req = bodyBiaya(call) { boBiayaOpsJson.decodeFromString(BoBiayaOpsSimpanRequest.serializer(), it) }
    if (req == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(BoBiayaOpsSimpanResponse(false, "Payload simpan tidak lengkap"))
        return
    }
    val email = emailBiaya(call, req.email)
    if (email.isBlank()) return gagal("email wajib diisi")
    val kodeBiaya = req.kodeBiaya?.trim() ?: ""
    if (kodeBiaya.isEmpty()) return gagal("Pilih Jenis Biaya terlebih dahulu")
    // Negative split amounts are clamped to zero before use.
    val tunai = req.tunai.coerceAtLeast(0.0)
    val nonTunai = req.nonTunai.coerceAtLeast(0.0)
    // An explicit positive jumlah wins; otherwise the split is summed, e.g. jumlah 0, tunai 5000,
    // nonTunai -200 gives 5000.
    val jumlah = if (req.jumlah > 0.0) req.jumlah else tunai + nonTunai
    if (jumlah <= 0.0) return gagal("Jumlah harus lebih besar dari 0")
    val db = tenant(registryService, email) ?: return gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
    // A missing or blank terminalId falls back to "K1".
    val terminalId = call.request.queryParameters["terminalId"]?.trim()?.ifBlank { "K1" } ?: "K1"

    val (entity, error) = db.dalamTransaksiTulis(
        BoBiayaOpsRoutesInstallBoBiayaOpsRoutesResultClosure1x3x1(
            req, terminalId, kodeBiaya, jumlah, tunai, nonTunai, email, db
        )
    )

    // Success requires both an entity and no error message.
    if (entity == null || error != null) {
        gagal(error ?: "Gagal menyimpan biaya operasional")
        return
    }

    call.respond(BoBiayaOpsSimpanResponse(success = true, message = "Biaya operasional ${entity.noTrx} tersimpan", id = entity.id, noTrx = entity.noTrx))
}

/**
 * Sets the status before respond so the failure body is sent with it, BadRequest unless another
 * status is given.
 */
private suspend fun RoutingContext.gagal(message: String, status: HttpStatusCode = HttpStatusCode.BadRequest) {
    call.response.status(status)
    call.respond(BoBiayaOpsSimpanResponse(success = false, message = message))
}
