/*
 * Records production results against an existing SPK in a tenant database from an HTTP request.
 * The body is decoded and validated field by field, and the SPK is looked up and checked before
 * any write. The write runs as a closure inside dalamTransaksiTulis, which yields an error message
 * or null. Every failure responds through gagal with an unsuccessful BoSektorSimpanResponse.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

internal class BoSektorSpkTerimaHandler(
    private val registryService: RegistryService,
) {

    suspend fun handle(call: RoutingContext) {
        val req = call.call.bodySektor { boSektorJson.decodeFromString<BoSektorSpkTerimaHasilRequest>(it) }
        // A missing or undecodable body is rejected with 400 before any other check.
        if (req == null) {
            call.call.response.status(io.ktor.http.HttpStatusCode.BadRequest)
            call.call.respond(BoSektorSimpanResponse(false, "Payload terima hasil tidak lengkap"))
            return
        }
        val email = call.call.emailSektor(req.email)
        if (email.isBlank()) return call.gagal("email wajib diisi")
        val noSpk = req.noSpk.trim()
        if (noSpk.isEmpty()) return call.gagal("noSpk wajib diisi")
        if (req.hasil.isEmpty()) return call.gagal("Daftar hasil kosong")

        val db = registryService.tenant(email)
            ?: return call.gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
        val spk = db.productionOrderDao().selectByNoSpk(noSpk)
            ?: return call.gagal("SPK $noSpk tidak ditemukan", HttpStatusCode.NotFound)
        if (spk.isDeleted != 0) return call.gagal("SPK $noSpk sudah di-void")
        if (spk.status == "CANCELLED") return call.gagal("SPK $noSpk sudah dibatalkan")

        // Keeps the row version strictly increasing even when the clock lags: rowVersion 5000 at
        // time 4000 gives 5001.
        val nextRowVersion = maxOf(System.currentTimeMillis(), spk.rowVersion + 1)
        val isSynced = RegistryService.isSyncedMasukHost(email)
        val deviceId = sektorBersih(req.userId).ifBlank { "BO" }
        // Returns an error message, or null when the write succeeded
        val error = db.dalamTransaksiTulis(
            BoSektorRoutesInstallBoSektorRoutesGagalTulisClosure3x8x1(req, db, spk, nextRowVersion, isSynced, noSpk, deviceId),
        )
        if (error != null) return call.gagal(error)
        // The message counts the submitted hasil entries, and the response returns the SPK id and
        // number.
        call.call.respond(BoSektorSimpanResponse(true, "${req.hasil.size} tahap hasil diterima untuk SPK $noSpk", spk.id, noSpk))
    }

    /**
     * Sets the status before responding. It defaults to 400, while failed lookups pass 404.
     */
    private suspend fun RoutingContext.gagal(
        message: String,
        status: io.ktor.http.HttpStatusCode = io.ktor.http.HttpStatusCode.BadRequest,
    ) {
        call.response.status(status)
        call.respond(BoSektorSimpanResponse(false, message))
    }
}
