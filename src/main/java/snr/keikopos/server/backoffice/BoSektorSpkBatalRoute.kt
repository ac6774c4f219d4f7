/*
 * Cancels a production order (SPK) for a tenant. The handler decodes and checks the body, email
 * and noSpk, then finds the tenant database and the SPK and checks that the SPK may be cancelled.
 * It runs the write in one write transaction and then reports success. Each failed check sends a
 * failed BoSektorSimpanResponse and returns early.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.max
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

internal fun boSektorSpkBatalRoute(
    registryService: RegistryService,
): suspend RoutingContext.() -> Unit = route@{
    // Responds with a failed BoSektorSimpanResponse and the given status.
    suspend fun gagal(message: String, http: HttpStatusCode = HttpStatusCode.BadRequest) {
        call.respond(http, BoSektorSimpanResponse(false, message))
    }

    val body = call.bodySektor {
        boSektorJson.decodeFromString<BoSektorSpkAksiRequest>(it)
    }
    if (body == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(BoSektorSimpanResponse(false, "Body batal tidak valid"))
        return@route
    }
    val email = call.emailSektor(body.email)
    if (email.isBlank()) {
        gagal("email wajib diisi")
        return@route
    }
    val noSpk = body.noSpk.trim()
    if (noSpk.isEmpty()) {
        gagal("noSpk wajib diisi")
        return@route
    }
    val db = tenant(registryService, email) ?: run {
        gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
        return@route
    }
    val spk = db.productionOrderDao().selectByNoSpk(noSpk) ?: run {
        gagal("SPK $noSpk tidak ditemukan", HttpStatusCode.NotFound)
        return@route
    }
    if (!boSpkBisaBatal(spk)) {
        gagal("Batal hanya untuk SPK OPEN/IN_PROGRESS")
        return@route
    }
    // Keeps the row version strictly increasing even if the clock lags, e.g. clock 1000 and stored
    // version 5000 gives 5001.
    val rowVersion = max(System.currentTimeMillis(), spk.rowVersion + 1)
    val needsSync = RegistryService.isSyncedMasukHost(email)
    // A userId that is blank after cleaning is recorded as "BO".
    val userId = sektorBersih(body.userId).ifBlank { "BO" }
    val tanggal = body.tanggal ?: System.currentTimeMillis()
    // The success reply is only sent after this transaction returns, so a throwing write never
    // reports the SPK as cancelled.
    dalamTransaksiTulis(
        db,
        BoSektorRoutesInstallBoSektorRoutesClosure3x17x1(noSpk, db, rowVersion, spk, tanggal, userId, needsSync),
    )
    call.respond(BoSektorSimpanResponse(true, "SPK $noSpk dibatalkan", spk.id, noSpk))
}
