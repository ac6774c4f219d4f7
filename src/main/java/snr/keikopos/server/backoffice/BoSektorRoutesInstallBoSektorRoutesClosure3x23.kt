/*
 * Restores a soft-deleted SPK through a route handler. It reads the email and path id, finds the
 * tenant database, and loads the order. It answers early with 400, 404 or an "already active"
 * success. Otherwise it hands the database, order, new version and sync flag to a
 * write-transaction step before replying.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Pulihkan SPK yang soft-deleted. Perubahan ditulis di dalam transaksi tulis
 * dengan versi baris yang lebih baru dari versi sebelumnya.
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure3x23(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(ctx: RoutingContext) {
        val call = ctx.call
        val email = emailSektor(call, null)
        val id = call.parameters["id"]?.trim().orEmpty()
        // A missing "id" parameter becomes an empty string through trim().orEmpty(), so it gets
        // the same 400 as a blank one.
        if (email.isBlank() || id.isBlank())
            return call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "email dan id wajib diisi"))
        val db = tenant(registryService, email)
            ?: return call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))

        val spk = db.productionOrderDao().selectById(id)
            ?: return call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "SPK tidak ditemukan"))
        // An isDeleted value of 0 means the order is active, so the handler reports success
        // without writing and a repeated request changes nothing.
        if (spk.isDeleted == 0)
            return call.respond(BoAksiResponse(true, "SPK sudah aktif"))

        // Versi baris baru: minimal satu di atas versi lama
        val versi = maxOf(System.currentTimeMillis(), spk.rowVersion + 1)
        val isSynced = RegistryService.isSyncedMasukHost(email)
        // Example: with the clock at 1000 and an old rowVersion of 1500, versi becomes 1501.
        dalamTransaksiTulis(db, BoSektorRoutesInstallBoSektorRoutesClosure3x23x1(db, spk, versi, isSynced))
        // The success reply is sent only after dalamTransaksiTulis returns.
        call.respond(BoAksiResponse(true, "SPK ${spk.noSpk} dipulihkan"))
    }
}
