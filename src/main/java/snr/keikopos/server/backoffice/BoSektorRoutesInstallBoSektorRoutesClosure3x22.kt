/*
 * Handles a backoffice request that deletes one production order. It reads the body and resolves
 * the tenant database from the email, then loads the order by id. The actual write runs inside a
 * write transaction, using a computed row version. Each failed check sends an error response and
 * returns before anything is written.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Menghapus SPK (production order) berdasarkan id di dalam transaksi tulis.
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure3x22(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        // If bodySektor returns null, an empty BoSektorAksiRequest is used instead, so the blank
        // checks below reject the request with 400.
        val req = snr.keikopos.server.backoffice.bodySektor(
            context.call,
            ) { snr.keikopos.server.backoffice.boSektorJson.decodeFromString(BoSektorAksiRequest.serializer(), it) }
            ?: BoSektorAksiRequest()
        val email = snr.keikopos.server.backoffice.emailSektor(context.call, req.email)
        val id = req.id.trim()
        if (email.isBlank() || id.isBlank()) {
            context.call.respond(
                HttpStatusCode.BadRequest,
                BoAksiResponse(false, "email dan id wajib diisi"),
                )
            return
        }

        val db = snr.keikopos.server.backoffice.tenant(registryService, email) ?: run {
            context.call.respond(
                HttpStatusCode.NotFound,
                BoAksiResponse(false, "Database toko tidak ditemukan"),
                )
            return
        }

        val spk = db.productionOrderDao().selectById(id) ?: run {
            context.call.respond(
                HttpStatusCode.NotFound,
                BoAksiResponse(false, "SPK tidak ditemukan"),
                )
            return
        }

        // An order already marked deleted is reported as success without writing, so repeating the
        // request is harmless.
        if (spk.isDeleted == 1) {
            context.call.respond(BoAksiResponse(true, "SPK sudah dalam status terhapus"))
            return
        }

        // The version is the current clock time, but always above the stored rowVersion. For
        // example, rowVersion 5000 with clock 4000 gives 5001.
        val versi = maxOf(System.currentTimeMillis(), spk.rowVersion + 1)
        // This flag is read once, before the transaction, and handed to the write step.
        val diHostNow = RegistryService.isSyncedMasukHost(email)

        db.dalamTransaksiTulis(BoSektorRoutesInstallBoSektorRoutesClosure3x22x1(db, spk, versi, diHostNow))

        context.call.respond(BoAksiResponse(true, "SPK ${spk.noSpk} dihapus"))
    }
}
