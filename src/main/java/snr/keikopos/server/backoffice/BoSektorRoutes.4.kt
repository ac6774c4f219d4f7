package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis
import snr.keikopos.util.DateTimeUtils

private suspend fun RoutingContext.boSektorMulai(
    registryService: RegistryService,
) {
    val call = call
    val body = call.bodySektor { boSektorJson.decodeFromString(BoSektorSpkAksiRequest.serializer(), it) }
        ?: return call.gagal("Body mulai tidak valid")
    val email = call.emailSektor(body.email)
    if (email.isBlank()) return call.gagal("email wajib diisi")
    val noSpk = body.noSpk.trim()
    if (noSpk.isEmpty()) return call.gagal("noSpk wajib diisi")
    val db = registryService.tenant(email)
        ?: return call.gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
    val spk = db.productionOrderDao().selectByNoSpk(noSpk)
        ?: return call.gagal("SPK $noSpk tidak ditemukan", HttpStatusCode.NotFound)
    if (!spk.boSpkBisaMulai()) return call.gagal("Mulai hanya untuk SPK OPEN")
    // The new row version is the current time, but never at or below the stored one: with
    // rowVersion 2000 and a clock reading 1500, it becomes 2001, so it always grows even if the
    // clock is behind.
    val versi = maxOf(System.currentTimeMillis(), spk.rowVersion + 1L)
    val synced = RegistryService.isSyncedMasukHost(email)
    val userId = body.userId.sektorBersih().ifBlank { "BO" }
    // A supplied date that cannot be formatted falls back to the current time, the same as an
    // absent one.
    val tanggal = body.tanggal?.let { millis ->
        DateTimeUtils.millisKeStringTanggal(millis) ?: sektorSekarang()
    } ?: sektorSekarang()
    // The SPK update runs inside one write transaction, and the success response is sent only
    // after it returns.
    db.dalamTransaksiTulis(
        BoSektorRoutesInstallBoSektorRoutesClosure3x14x1(db, spk, noSpk, userId, body, synced, tanggal, versi)
    )
    call.respond(
        BoSektorSimpanResponse(true, "SPK $noSpk dimulai", spk.id, noSpk),
        simpanTypeInfo(),
    )
}

/**
 * Sets the status before the body goes out, defaulting to 400 Bad Request.
 */
private suspend fun ApplicationCall.gagal(
    message: String,
    http: HttpStatusCode = HttpStatusCode.BadRequest,
) {
    response.status(http)
    respond(BoSektorSimpanResponse(false, message), simpanTypeInfo())
}

private fun simpanTypeInfo(): TypeInfo = typeInfo<BoSektorSimpanResponse>()
